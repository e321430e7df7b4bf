/*
 * Checks FormulaCalculator.handle on arithmetic strings for precedence, left-to-right order,
 * nested and spaced brackets, negative intermediate values, and very small or infinite bracket
 * results. It also checks the random formulas of ValiOperation against the answers it stores.
 */
package com.lorleno.core.utils.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorleno.core.utils.validate.code.ValiOperation;

import org.junit.Test;

public class FormulaCalculatorTest {

	private final FormulaCalculator fc = new FormulaCalculator();

	@Test
	public void precedenceAndLeftToRight() {
		// 99-6+7 = 100, times 5 = 500, plus 3 minus 22 = 481. 8-4-3 = 1 only when evaluated left
		// to right, since 8-(4-3) would give 7.
		assertEquals(481.0, fc.handle("3+5*(99-6+7)-22"), 0);
		assertEquals(1.0, fc.handle("8-4-3"), 0);
		assertEquals(1.0, fc.handle("8/4/2"), 0);
	}

	@Test
	public void nestedBracketsAndNegativeIntermediates() {
		assertEquals(7.0, fc.handle("5-(1-3)"), 0);
		assertEquals(7.0, fc.handle("5 - (1 - 3)"), 0);
		assertEquals(-12.0, fc.handle("2*((1+2)*(3-5))"), 0);
		assertEquals(-3.0, fc.handle("(1-3)*2+1"), 0);
		// (1-3) = -2, then /2 = -1 and *2 = -2, so 4 + -2 + 1 = 3.
		assertEquals(3.0, fc.handle("4+(1-3)/2*2+1"), 0);
	}

	@Test
	public void bracketValuesGoBackInPlainNotation() {
		// 1/2000 would be 5.0E-4 in scientific notation, whose "-" is not an operator
		assertEquals(1.0, fc.handle("(1/2000)*2000"), 0);
		assertEquals(Double.POSITIVE_INFINITY, fc.handle("(1/0)+1"), 0);
	}

	@Test
	public void valiOperationBuildsFormulaAndAnswer() {
		for (int i = 0; i < 20; i++) {
			ValiOperation v = new ValiOperation().random();
			// A formula is two to four single digits joined by + or -.
			assertTrue(v.getFormula(), v.getFormula().matches("\\d([+-]\\d){1,3}"));
			assertEquals(v.getFormula(), v.getAnswer(), fc.handle(v.getFormula()), 0);
		}
	}
}
