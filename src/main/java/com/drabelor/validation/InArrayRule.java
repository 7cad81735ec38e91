/*
 * Accepts text only when it exactly equals one of a fixed set of allowed strings. Both
 * constructors copy the values into a HashSet, so duplicates in the input collapse and matching is
 * case-sensitive.
 */
package com.drabelor.validation;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class InArrayRule extends Rule {
    HashSet<String> mSet;

    public InArrayRule(String[] values, int errorResource, Object... errorFormatArgs) {
        super(errorResource, errorFormatArgs);
        mSet = new HashSet<String>(Arrays.asList(values));
    }

    public InArrayRule(Collection<String> values, int errorResource, Object... errorFormatArgs) {
        super(errorResource, errorFormatArgs);
        mSet = new HashSet<String>(values);
    }

    @Override
    public boolean isValid(String data) {
        // With the set {"CA", "NY"}, "CA" passes but "ca" fails.
        return mSet.contains(data);
    }
}
