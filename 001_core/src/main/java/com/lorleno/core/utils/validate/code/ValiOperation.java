/*
 * Builds a random captcha sum of two to four single digits joined by + or - and keeps its value.
 * random() fills both fields and returns this, so getFormula and getAnswer give null and 0 until
 * it has run.
 */
package com.lorleno.core.utils.validate.code;

import java.util.Random;

/**
 * 算式验证码
 */
@SuppressWarnings("unused")
public class ValiOperation {

    private String formula;

    private int answer;

    private final static int[] BaseInt = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    private final static int[] Count = {2, 3, 4};

    private final static String[] Arithmetic = {"+", "-"};

    private final static Random random = new Random();

    public ValiOperation random() {
        int count = Count[random.nextInt(Count.length)];
        StringBuilder sb = new StringBuilder();
        answer = 0;
        for (int i = 0; i < count; i++) {
            String ar = "+";
            if (i > 0) {
                ar = Arithmetic[random.nextInt(Arithmetic.length)];
                sb.append(ar);
            }
            int j = BaseInt[random.nextInt(BaseInt.length)];
            sb.append(j);
            // The first digit always counts as positive, so with four digits the answer lies
            // between -27 and 36.
            answer += "-".equals(ar) ? -j : j;
        }
        formula = sb.toString();
        return this;
    }

    /**
     * The formula made by random(), such as "3+7-2".
     */
    public String getFormula() {
        return formula;
    }

    public int getAnswer() {
        return answer;
    }
}
