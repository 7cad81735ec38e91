/*
 * Picks a category for the newest transaction through CategoryPickerActivity. Choosing a folder in
 * the primary list fills the secondary list, and choosing a category there returns to the detail
 * screen and stores the category at the fake bank.
 */
package com.drabelor.ui;

import android.app.Activity;
import android.net.Uri;
import android.widget.ListView;

import com.drabelor.AppHost;
import com.drabelor.R;
import com.drabelor.data.SFCategory;
import com.drabelor.ui.transaction.TransactionDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TransactionCategoryTest {

    @Test
    public void aCategoryPickedFromItsFolderReachesTheBank() throws Exception {
        AppHost host = new AppHost();
        host.signIn("1357");
        String id = host.getBankApi().bank().newestTransaction().getString("uuid");
        host.open(Uri.parse("simple://bank.example/transactions/" + id));

        Activity picker = host.click(R.id.transaction_category);
        assertEquals(CategoryPickerActivity.class, picker.getClass());
        ListView folders = (ListView) picker.findViewById(R.id.primary_list_view);
        clickItemNamed(folders, "Food & Drink");
        host.pass(Duration.ofSeconds(1));
        ListView categories = (ListView) picker.findViewById(R.id.secondary_list_view);
        clickItemNamed(categories, "Coffee");
        assertEquals(TransactionDetailActivity.class, host.pass(Duration.ofSeconds(1)).getClass());

        // Only the first entry of the transaction's categories is checked, and only by its uuid.
        assertEquals(11, host.getBankApi().bank().transaction(id).getJSONArray("categories").getJSONObject(0).getInt("uuid"));
    }

    /**
     * Finds the first adapter item that is an SFCategory with the given name and clicks it through
     * the ListView, so the list's item-click listener runs; items of other types are skipped. If
     * nothing matches, it fails with the item count, which helps tell an empty list from a wrong
     * name.
     */
    private static void clickItemNamed(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SFCategory && name.equals(((SFCategory) item).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("No " + name + " among " + list.getAdapter().getCount() + " items");
    }
}
