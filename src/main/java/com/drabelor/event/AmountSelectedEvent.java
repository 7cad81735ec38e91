package com.drabelor.event;

import com.drabelor.util.SFAmount;

/**
 * Event posted when the user enters an amount.
 */
@Deprecated
public class AmountSelectedEvent {
    private SFAmount mAmount;

    /**
     * Constructor.
     *
     * @param amount entered, or null (a null amount is stored as zero)
     */
    public AmountSelectedEvent(SFAmount amount) {
        // Replacing null with zero here means getAmount never returns null, so subscribers need no
        // null check.
        if (amount == null) {
            amount = SFAmount.getZero();
        }

        this.mAmount = amount;
    }

    /**
     * Get the amount entered by the user.
     */
    public SFAmount getAmount() {
        return mAmount;
    }
}
