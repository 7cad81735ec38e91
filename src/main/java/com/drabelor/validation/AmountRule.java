/*
 * Validates a text amount by parsing it with SFAmount.parseCurrency and comparing the result
 * against a fixed reference amount with one of five operators. Text that fails to parse is logged
 * and counts as invalid.
 */
package com.drabelor.validation;

import com.drabelor.util.SFAmount;
import com.drabelor.util.SFLog;

import java.text.ParseException;

/**
 * A rule which compares a given amount value against a reference value.
 */
public class AmountRule extends Rule {
    private Operator mOperator;
    private SFAmount mAmount;

    public AmountRule(Operator op, SFAmount amount, int errorResource, Object... errorFormatArgs) {
        super(errorResource, errorFormatArgs);
        mOperator = op;
        mAmount = amount;
    }

    @Override
    public boolean isValid(String amount) {
        try {
            SFAmount sfamt = SFAmount.parseCurrency(amount);
            // The sign of compareTo decides the outcome: a parsed 5 against a reference of 10
            // gives a negative value, so only LESS_THAN and LESS_THAN_OR_EQUAL pass.
            int comparison = sfamt.compareTo(mAmount);
            switch (mOperator) {
                case GREATER_THAN:
                    return comparison > 0;
                case GREATER_THAN_OR_EQUAL:
                    return comparison >= 0;
                case EQUAL:
                    return comparison == 0;
                case LESS_THAN_OR_EQUAL:
                    return comparison <= 0;
                case LESS_THAN:
                    return comparison < 0;
            }
        } catch (ParseException E) {
            SFLog.e("Failed to parse amount!", E);
        }

        // Default is to fail validation.
        return false;
    }

    /**
     * Each operator reads as parsed value, then operator, then reference amount.
     */
    public enum Operator {
        GREATER_THAN,
        GREATER_THAN_OR_EQUAL,
        EQUAL,
        LESS_THAN_OR_EQUAL,
        LESS_THAN
    }
}
