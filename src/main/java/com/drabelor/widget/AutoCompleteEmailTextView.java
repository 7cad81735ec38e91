/*
 * Offers the device's registered account names that look like email addresses as drop-down
 * suggestions. Each constructor calls initAccounts, which reads accounts from AccountManager,
 * keeps unique names matching the pattern, sorts them and installs an ArrayAdapter over that list.
 */
package com.drabelor.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.drabelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pre-fills an auto-complete list of email accounts registered on the device.
 */
public class AutoCompleteEmailTextView extends TypefaceAutoCompleteTextView 
{
    /**
     * Matches any name with no whitespace anywhere and at least one character on each side of an
     * "@"; it does not check the domain's form.
     */
    private static final Pattern EMAIL_PATTERN = 
        Pattern.compile("^[^\\s]+@[^\\s]+$");
    private final List<String> mAccountsList = new ArrayList<String>();

    /** {@inheritDoc} */
    public AutoCompleteEmailTextView(Context context) 
    {
        super(context);

        initAccounts(context);
    }

    /** {@inheritDoc} */
    public AutoCompleteEmailTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs, R.attr.typefaceAutoCompleteTextViewStyle);

        initAccounts(context);
    }

    /** {@inheritDoc} */
    public AutoCompleteEmailTextView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);

        initAccounts(context);
    }

    /**
     * Fills the auto-complete list with the email-like account names registered on the device.
     * Skipped when the view is rendered in edit mode.
     */
    protected void initAccounts(Context c) 
    {
        if (!isInEditMode()) 
        {
            // Get all emails associated with the device.
            if (mAccountsList.isEmpty()) 
            {
                AccountManager am = (AccountManager) c.getSystemService(Context.ACCOUNT_SERVICE);
                for (Account a : am.getAccounts()) 
                {
                    // Skips empty names and names already added, since several accounts can share
                    // one name.
                    if (!TextUtils.isEmpty(a.name) && !mAccountsList.contains(a.name)) 
                    {
                        Matcher m = EMAIL_PATTERN.matcher(a.name);
                        if (m.matches()) 
                        {
                            mAccountsList.add(a.name);
                        }
                    }
                }
                // Sorting gives an alphabetical drop-down order regardless of the order
                // AccountManager returns.
                Collections.sort(mAccountsList);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                c, R.layout.simple_dropdown_item_1line, mAccountsList);
            setAdapter(adapter);
        }
    }
}
