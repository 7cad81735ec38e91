package com.drabelor.data;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.drabelor.AppHost;
import com.drabelor.http.UserAuthenticationApiClient;
import com.drabelor.session.Session;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    /**
     * A complete sign-in response; the second test removes secret from a copy of it to see that
     * parsing requires one.
     */
    private static final String TOKENS = "{\"uuid\":\"u-1\",\"token\":\"t\",\"secret\":\"s\",\"account_state_id\":9,"
            + "\"username\":\"alex\",\"given_name\":\"Alex\",\"family_name\":\"Rivera\"}";

    @Test
    public void authTokensTravelThroughJsonParcelAndSessionPreferences() throws Exception {
        SFAuthTokens tokens = new SFAuthTokens.Builder(new JSONObject(TOKENS)).build();
        assertTrue(tokens.isValid());
        // The account state comes from account_state_id, 9 here.
        assertEquals(9, tokens.getAccountState());

        Parcel parcel = Parcel.obtain();
        tokens.writeToParcel(parcel, 0);
        // The Parcel must be rewound to 0 before reading, or createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        assertEquals(tokens, SFAuthTokens.CREATOR.createFromParcel(parcel));

        // A session keyed by the token's uuid stores the credentials in its preferences; reading
        // them back shows the secret and account state survive storage.
        Session session = new Session(RuntimeEnvironment.getApplication(), "u-1");
        session.getSessionPreferences().setAccountCredentials(tokens);
        SFAuthTokens stored = session.getSessionPreferences().getAccountCredentials();
        assertEquals(tokens.getSecret(), stored.getSecret());
        assertEquals(9, stored.getAccountState());
    }

    @Test
    public void authTokensWithoutASecretAreRejectedOrInvalid() throws Exception {
        JSONObject json = new JSONObject(TOKENS);
        json.remove("secret");
        try {
            // Without a secret the JSON builder throws JSONException, which the empty catch
            // accepts; returning instead reaches fail.
            new SFAuthTokens.Builder(json).build();
            fail("A response without a secret must not parse");
        } catch (JSONException expected) {
        }
        // A builder filled by hand does not throw, but an empty secret leaves the tokens invalid.
        assertFalse(new SFAuthTokens.Builder().setId("u-1").setToken("t").setSecret("").build().isValid());
    }

    @Test
    public void balancesAndAssetsNeedEveryField() throws Exception {
        JSONObject balances = new JSONObject("{\"safe_to_spend\":10000,\"available\":30000,\"bills\":5000,\"goals\":15000}");
        // A safe_to_spend of 10000 comes back as the same long.
        assertEquals(10000, new SFBalances.Builder(balances).build().getSafeToSpend().getLong());
        balances.remove("bills");
        // Balances need all four fields, so dropping bills alone makes parsing throw.
        assertParseFails(balances, true);

        JSONObject asset = new JSONObject("{\"asset_name\":\"attachment.pdf\",\"type_id\":\"tx-1\",\"url\":\"http://h/a.pdf\"}");
        SFAsset document = new SFAsset.Builder(asset).build();
        // The content type follows the asset name: attachment.pdf gives DOCUMENT, and photo.jpg
        // gives IMAGE.
        assertEquals(SFAsset.ContentType.DOCUMENT, document.getContentType());
        assertEquals(Uri.parse("http://h/a.pdf"), document.getUri());
        // put returns the same object, so asset keeps photo.jpg for the check below.
        assertEquals(SFAsset.ContentType.IMAGE, new SFAsset.Builder(asset.put("asset_name", "photo.jpg")).build().getContentType());
        asset.remove("type_id");
        // Without type_id the asset builder throws as well.
        assertParseFails(asset, false);
    }

    @Test
    public void signInRequestGetsTokensOnlyForTheRightPassphrase() throws Exception {
        // The AppHost is constructed only for what it sets up for the client; the instance itself
        // is never used.
        new AppHost();
        Context context = RuntimeEnvironment.getApplication();
        Response ok = new UserAuthenticationApiClient(context).getAuthTokens("alex", "correct horse battery");
        assertEquals(200, ok.code());
        assertTrue(new SFAuthTokens.Builder(new JSONObject(ok.body().string())).build().isValid());
        assertEquals(401, new UserAuthenticationApiClient(context).getAuthTokens("alex", "wrong").code());
    }

    @Test
    public void whatTheServerSentSurvivesParsingEditsAndParcels() throws Exception {
        // A payee saved without a memo comes back with the JSON null the app sent.
        assertEquals("", new SFPaymentContact.Builder(new JSONObject("{\"uuid\":\"p-9\",\"memo\":null}")).build().getMemo());

        // Part of today's allowance used: what remains, and the limit a check may reach.
        SFDepositVelocity velocity = new SFDepositVelocity.Builder(new JSONObject(
                "{\"daily_limit\":25000000,\"remaining\":{\"maxDeposits\":2,\"maxAmount\":15000000}}")).build();
        // remaining.maxAmount, 15000000, is what is left today, while daily_limit, 25000000, is
        // also the most a single check may carry.
        assertEquals(15000000, velocity.getRemainingAmountPerDay().getLong());
        assertEquals(25000000, velocity.getMaxAmountPerCheck().getLong());

        // A transaction built from only an arroway id and an empty category must be instant, and
        // it must stay instant when rebuilt from itself and its editor.
        SFTransaction.Builder instant = new SFTransaction.Builder();
        instant.setArrowayId("a-1");
        instant.setCategory(new SFCategory.Builder().build());
        SFTransaction transaction = instant.build();
        assertTrue(new SFTransaction.Builder(transaction, transaction.edit()).build().isInstant());

        SFPayment payment = new SFPayment.Builder().setId("pay-1").setPaymentRequestId("req-1").build();
        // A fresh Parcel, rewound after writing, must carry the payment back as an equal object.
        Parcel parcel = Parcel.obtain();
        payment.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(payment, SFPayment.CREATOR.createFromParcel(parcel));

        // Any Period value will do, and the first is taken; after the editor's own Parcel round
        // trip only the contact uuid is checked.
        SFPaymentRequest.Editor editor = new SFPaymentRequest.Builder().setContactUuid("p-1")
                .setPeriodicity(SFPaymentRequest.Period.values()[0]).build().edit();
        parcel = Parcel.obtain();
        editor.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("p-1", SFPaymentRequest.Editor.CREATOR.createFromParcel(parcel).getContactUuid());
    }

    /**
     * The flag picks the builder: true for SFBalances, false for SFAsset. Either must throw
     * JSONException; fail throws AssertionError, which the catch doesn't take, so a parse that
     * succeeds fails the test.
     */
    private static void assertParseFails(JSONObject json, boolean balances) {
        try {
            if (balances) {
                new SFBalances.Builder(json).build();
            } else {
                new SFAsset.Builder(json).build();
            }
            fail("A missing field must not parse");
        } catch (JSONException expected) {
        }
    }
}
