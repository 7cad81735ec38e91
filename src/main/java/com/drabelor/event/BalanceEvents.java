package com.drabelor.event;

import com.drabelor.data.SFBalances;

public class BalanceEvents {

    private BalanceEvents() {
        // hide the implicit public constructor
    }

    /**
     * Carries no data; Otto dispatches by event class, so the type alone is the signal.
     */
    public static class BalancesInvalidatedEvent {
        // nothing to do here, just an empty class
    }

    public static class BalancesRevalidatedEvent {
        // nothing to do here, just an empty class
    }

    public static class BalancesAvailableEvent {

        private final SFBalances mBalances;

        public BalancesAvailableEvent(SFBalances balances) {
            this.mBalances = balances;
        }

        public SFBalances getBalances() {
            return mBalances;
        }
    }

    /**
     * Reuses the response code and success flag of the parent; only the subclass type tells
     * subscribers which request finished.
     */
    public static class BalancesRequestCompleted extends NetworkEvent.RequestCompleted {

        public BalancesRequestCompleted(int responseCode, boolean isSuccess) {
            super(responseCode, isSuccess);
        }
    }
}
