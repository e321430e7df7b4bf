/*
 * Evaluates an arithmetic string of numbers, + - * / and parentheses to a double by recursive
 * splitting. handle reduces the leftmost parenthesized group to a plain number, then starts over
 * on the rewritten string. With no parentheses left, it splits at the last binary + or -, else at
 * the last * or /, so the operator found last is applied last. For example "3+5*(99-6+7)-22"
 * becomes "3+5*100.0-22", and then 481.0.
 */
package com.lorleno.core.utils.validate;

import java.math.BigDecimal;

public class FormulaCalculator {

    public static void main(String[] args){
        FormulaCalculator fc = new FormulaCalculator();
        System.out.println(fc.handle("3+5*(99-6+7)-22"));
    }

    public double handle(String str) {
        // without spaces, a sign always follows its operator directly
        str = str.replaceAll("\\s", "");
        int i = 0;
        if ((i = str.indexOf("(")) != -1) {
            // find the ")" that closes the first "("
            int lastIndexOf = str.lastIndexOf(")");
            int depth = 0;
            // Counts nesting from the first "(", so in "(1)+(2)" the group closes at index 2
            // rather than at the last ")".
            for (int k = i; k < str.length(); k++) {
                char p = str.charAt(k);
                if (p == '(') {
                    depth++;
                } else if (p == ')' && --depth == 0) {
                    lastIndexOf = k;
                    break;
                }
            }
            String s = str.substring(i + 1, lastIndexOf);
            double one = handle(s);
            // toPlainString keeps results such as 1.0E-7 out of exponent form, whose '-' the split
            // below would take for an operator. Infinity and NaN stay as text that parseDouble
            // reads back. replace rewrites every identical copy of the group at once.
            str = str.replace("(" + s+")", Double.isFinite(one) ? BigDecimal.valueOf(one).toPlainString() : one + "");
            return handle(str);
        }

        // split at the last + or - that is an operator, not the sign of a number such as the
        // -2.0 that "5-(1-3)" leaves in "5--2.0", so that evaluation is left-associative
        String[] ss = str.split("(?<=[^+*/-])[+-](?=([^+-]|(?<=[+*/-])[+-])*$)", 2);
        if (ss.length == 2) {
            double one = handle(ss[0].trim());
            int length = ss[0].length();
            char charAt = str.charAt(length);
            double two = handle(str.substring(length + 1));
            switch (charAt) {
                case '+':
                    one += two;
                    break;
                case '-':
                    one -= two;
                    break;
                case '*':
                    one *= two;
                    break;
                case '/':
                    one /= two;
                    break;
            }
            return one;
        } else {
            // The lookahead allows no other * or / after the match, so "8/4/2" is (8/4)/2 = 1.0. A
            // leading sign, as in "-3*2" or "2*-3", stays with its number.
            ss = str.split("[*/](?=[^*/]*$)", 2);
        }
        if (ss.length == 2) {
            double one = handle(ss[0].trim());
            int length = ss[0].length();
            char charAt = str.charAt(length);
            double two = handle(str.substring(length + 1));
            switch (charAt) {
                case '+':
                    one += two;
                    break;
                case '-':
                    one -= two;
                    break;
                case '*':
                    one *= two;
                    break;
                case '/':
                    one /= two;
                    break;
            }
            return one;
        }

        return Double.parseDouble(str);
    }

    private static final String FH = "+-*/";

    private static final char Add = FH.charAt(0);

    private static final char Sub = FH.charAt(1);

    private static final char Mult = FH.charAt(2);

    private static final char Division = FH.charAt(3);

}
