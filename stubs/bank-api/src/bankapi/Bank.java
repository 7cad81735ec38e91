/*
 * The state of the bank-API stand-in and the work each endpoint does on it (see BankApiServer).
 * Everything starts from seed.json; every write changes the state and later reads show it.
 */
package bankapi;

import bankapi.BankApiServer.Req;
import bankapi.BankApiServer.Resp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Bank {
    private static final String U = "/users/([^/]+)";
    private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
    private static final long DAY = 24L * 3600 * 1000;
    private static final long RAW_PER_CENT = 100;

    /** A signed-in device: the tokens issued to it. */
    public static class Session {
        final String userId;
        final String token;
        final String secret;

        Session(String userId, String token, String secret) throws JSONException {
            this.userId = userId;
            this.token = token;
            this.secret = secret;
        }
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final JSONObject mSeed;
    private String mBaseUri = "";

    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mPassphrases = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final JSONObject mBankAccount;
    private final JSONObject mPreferences;
    private final Map<String, JSONObject> mFeatures = new LinkedHashMap<>();
    private final List<JSONObject> mCards = new ArrayList<>();
    private String mCardPin;
    private final JSONArray mCategories = new JSONArray();
    private final Map<Integer, JSONObject> mCategoryById = new HashMap<>();
    private final Map<String, JSONObject> mTransactions = new LinkedHashMap<>();
    private final long mOpeningBalance;
    private static final String[] GOAL_COLORS = {"#2F7DD1", "#36B59D", "#E5A03B", "#C2477B"};
    private final Map<String, JSONObject> mGoals = new LinkedHashMap<>();
    private final Map<String, JSONObject> mPayees = new LinkedHashMap<>();
    private final Map<String, JSONObject> mPaymentRequests = new LinkedHashMap<>();
    private String mSmsCode;
    private final Map<String, JSONObject> mInstantContacts = new LinkedHashMap<>();
    private final Map<String, String> mInstantPins = new HashMap<>();
    private final Map<String, JSONObject> mInstantTransfers = new LinkedHashMap<>();
    private final Map<String, JSONObject> mLinkedAccounts = new LinkedHashMap<>();
    private final Map<String, long[]> mMicroDeposits = new HashMap<>();
    private final Map<String, JSONObject> mConversations = new LinkedHashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Set<String> mPushTokens = new HashSet<>();
    private final Map<String, String> mOnboardingTokens = new HashMap<>();
    private int mPendingDeposits;
    private int mSequence = 1000;

    Bank(InputStream seed) throws JSONException {
        try {
            mSeed = new JSONObject(new String(seed.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("No seed", e);
        }
        JSONObject user = mSeed.getJSONObject("user");
        mPassphrases.put(user.getString("uuid"), (String) user.remove("passphrase"));
        mCardPin = (String) user.remove("card_pin");
        long activatedOn = LocalDate.parse((String) user.remove("activated_on")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        user.put("activated_on", activatedOn);
        mUsers.put(user.getString("uuid"), user);
        String uid = user.getString("uuid");
        mBankAccount = mSeed.getJSONObject("bank_account");
        mPreferences = new JSONObject().put("user_id", uid)
                .put("push_preferences", new JSONObject().put("transactions", true).put("support_messages", true))
                .put("email_preferences", new JSONObject().put("support_messages", true).put("send_marketing_emails", false));
        for (String name : new String[] {"c2c", "RDC"}) {
            mFeatures.put(name, new JSONObject().put("feature_id", name).put("enabled", true));
        }
        for (Object o : items(mSeed.getJSONArray("cards"))) {
            JSONObject c = (JSONObject) o;
            mCards.add(new JSONObject().put("card_id", c.getString("card_id")).put("user_id", uid).put("account_id", "primary")
                    .put("indent", c.getString("indent")).put("bin", c.getString("bin"))
                    .put("card_holder_name", (user.getString("given_name") + " " + user.getString("family_name")).toUpperCase())
                    .put("pan_unique_random_id", "pan-" + c.getString("card_id")).put("created", activatedOn)
                    .put("activated", c.getBoolean("activated")).put("card_status", c.getString("card_status"))
                    .put("card_type", c.getString("card_type"))
                    .put("expiration_date", c.getString("expiration") + "T00:00:00Z"));
        }
        for (Object o : items(mSeed.getJSONArray("categories"))) {
            JSONObject f = (JSONObject) o;
            JSONArray children = new JSONArray();
            for (Object n : items(f.getJSONArray("names"))) {
                JSONArray pair = (JSONArray) n;
                JSONObject category = new JSONObject().put("uuid", pair.getInt(0)).put("name", pair.getString(1))
                        .put("folder", f.getString("folder")).put("folder_id", f.getInt("folder_id"));
                mCategoryById.put(pair.getInt(0), category);
                children.put(category);
            }
            mCategories.put(new JSONObject().put("uuid", 0).put("name", "").put("folder", f.getString("folder"))
                    .put("folder_id", f.getInt("folder_id")).put("categories", children));
        }
        mOpeningBalance = mSeed.getLong("opening_balance");
        seedTransactions();
        long now = System.currentTimeMillis();
        for (Object o : items(mSeed.getJSONArray("goals"))) {
            JSONObject g = (JSONObject) o;
            JSONObject goal = new JSONObject().put("id", g.getString("id")).put("user_id", uid).put("name", g.getString("name"))
                    .put("color", g.getString("color")).put("archived", false).put("locked", false).put("paused", false)
                    .put("start", now - 30 * DAY).put("finish", now + g.getInt("days") * DAY).put("created", now - 30 * DAY)
                    .put("modified", now - 30 * DAY).put("target_amount", g.getLong("target_amount"))
                    .put("contributed_amount", g.getLong("contributed_amount"))
                    .put("amount", g.getLong("target_amount"))
                    .put("description", "").put("entry_ids", new JSONArray());
            mGoals.put(goal.getString("id"), goal);
        }
        for (Object o : items(mSeed.getJSONArray("payees"))) {
            JSONObject p = new JSONObject(o.toString()).put("user_uuid", uid).put("is_new", false)
                    .put("txvia_contact_id", "tx-" + ((JSONObject) o).getString("uuid")).put("categories", new JSONArray());
            mPayees.put(p.getString("uuid"), p);
        }
        for (String key : new String[] {"instant_contacts", "instant_requests"}) {
            for (Object o : items(mSeed.getJSONArray(key))) {
                JSONObject c = new JSONObject(o.toString()).put("when_created", now - 20 * DAY).put("when_modified", now - 20 * DAY)
                        .put("request", key.equals("instant_requests"));
                mInstantContacts.put(c.getString("contact_id"), c);
            }
        }
        for (Object o : items(mSeed.getJSONArray("linked_accounts"))) {
            JSONObject a = new JSONObject(o.toString()).put("user_id", uid).put("date_created", now - 60 * DAY)
                    .put("date_modified", now - 60 * DAY).put("transfers", new JSONArray());
            mLinkedAccounts.put(a.getString("id"), a);
        }
        for (Object o : items(mSeed.getJSONArray("conversations"))) {
            JSONObject c = (JSONObject) o;
            JSONObject chat = new JSONObject().put("uuid", c.getString("uuid")).put("user_uuid", uid)
                    .put("subject", c.getString("subject")).put("resolved", c.getBoolean("resolved"))
                    .put("created_at", now - 10 * DAY).put("updated_at", now - 9 * DAY).put("messages", new JSONArray());
            long at = now - 10 * DAY;
            for (Object m : items(c.getJSONArray("messages"))) {
                JSONObject message = (JSONObject) m;
                addMessage(chat, message.isNull("from") ? null : message.getString("from"), message.getString("body"), at);
                at += DAY;
            }
            mConversations.put(chat.getString("uuid"), chat);
        }
    }

    void setBaseUri(String baseUri) {
        mBaseUri = baseUri;
    }

    Session session(String token) {
        return token == null ? null : mSessions.get(token);
    }

    /** The oldest app version the bank lets in, as the client settings give it. */
    public void setClientMinVersion(String version) throws JSONException {
        mSeed.getJSONObject("client_settings").put("min-version", version);
    }

    /** What finishing the web onboarding leaves: the user's name filled in and the account active. */
    public void completeOnboarding(String userId, String givenName, String familyName) throws JSONException {
        mUsers.get(userId).put("given_name", givenName).put("family_name", familyName).put("account_state_id", 9);
    }

    /** How many transactions the history holds. */
    public int activeTransactionCount() throws JSONException {
        return activeTransactionsNewestFirst().size();
    }

    /** Whether a device's auth token still signs requests. */
    public boolean isSignedIn(String token) {
        return mSessions.containsKey(token);
    }

    /** The push tokens the bank would send notifications to. */
    public Set<String> pushTokens() {
        return mPushTokens;
    }

    /** The code the last SMS verification sent: what the user reads from the phone. */
    public String lastSmsCode() {
        return mSmsCode;
    }

    /** The code sent to confirm a new instant contact. */
    public String instantContactPin(String contactId) {
        return mInstantPins.get(contactId);
    }

    /** The two micro-deposits sent to verify a linked account, raw amounts. */
    public long[] microDeposits(String accountId) {
        return mMicroDeposits.get(accountId);
    }

    private String newId(String prefix) {
        return prefix + "-" + (++mSequence);
    }

    private String user() {
        return mUsers.keySet().iterator().next();
    }

    // ----- Transactions -----

    private void seedTransactions() throws JSONException {
        JSONArray merchants = mSeed.getJSONArray("merchants");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        int days = mSeed.getInt("transaction_days");
        for (int d = days; d >= 1; d--) {
            LocalDate date = today.minusDays(d);
            long at = date.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
            JSONArray m = merchants.getJSONArray(d % merchants.length());
            long cents = m.getLong(2) + (d * 37L) % 400;
            addTransaction(m.getString(0), m.getInt(1), -cents * RAW_PER_CENT, at, m);
            if (d % 14 == 0) {
                JSONArray pay = mSeed.getJSONArray("paycheck");
                addTransaction(pay.getString(0), pay.getInt(1), pay.getLong(2) * RAW_PER_CENT, at + 3600000, null);
            }
            if (date.getDayOfMonth() == 1) {
                JSONArray rent = mSeed.getJSONArray("rent");
                addTransaction(rent.getString(0), rent.getInt(1), -rent.getLong(2) * RAW_PER_CENT, at + 7200000, null);
            }
        }
    }

    /** Adds a posted transaction; a positive raw amount is a credit. */
    JSONObject addTransaction(String description, int categoryId, long amount, long at, JSONArray merchant) throws JSONException {
        long running = available() + amount;
        JSONObject tx = new JSONObject().put("uuid", newId("tx")).put("bookkeeping_type", amount >= 0 ? "credit" : "debit")
                .put("is_active", true).put("is_hold", false).put("raw_description", description.toUpperCase())
                .put("description", description).put("memo", "").put("labels", new JSONArray())
                .put("categories", new JSONArray().put(mCategoryById.get(categoryId)))
                .put("times", new JSONObject().put("when_recorded", at).put("last_modified", at))
                .put("amounts", new JSONObject().put("amount", Math.abs(amount)).put("cleared", Math.abs(amount))
                        .put("fees", 0).put("cashback", 0).put("tip", 0).put("base", Math.abs(amount)))
                .put("running_balance", running);
        if (merchant != null && merchant.getString(3).length() > 0) {
            tx.put("geo", new JSONObject().put("street", merchant.getString(3)).put("city", merchant.getString(4))
                    .put("state", merchant.getString(5)).put("zip", merchant.getString(6))
                    .put("lat", merchant.getDouble(7)).put("lon", merchant.getDouble(8)).put("timezone", "America/Los_Angeles"));
        }
        mTransactions.put(tx.getString("uuid"), tx);
        return tx;
    }

    private static long signedAmount(JSONObject tx) throws JSONException {
        long amount = tx.getJSONObject("amounts").getLong("amount");
        return "credit".equals(tx.getString("bookkeeping_type")) ? amount : -amount;
    }

    private void touch(JSONObject tx) throws JSONException {
        tx.getJSONObject("times").put("last_modified", System.currentTimeMillis());
    }

    /** Posted money: the opening balance and every active transaction that is not on hold. */
    long available() throws JSONException {
        long total = mOpeningBalance;
        for (JSONObject tx : mTransactions.values()) {
            if (tx.getBoolean("is_active") && !tx.getBoolean("is_hold")) {
                total += signedAmount(tx);
            }
        }
        return total;
    }

    private long goalsTotal() throws JSONException {
        long total = 0;
        for (JSONObject goal : mGoals.values()) {
            if (!goal.getBoolean("archived")) {
                total += goal.getLong("contributed_amount");
            }
        }
        return total;
    }

    /** Bills scheduled in the next 30 days: the payments not yet sent. */
    private long billsTotal() throws JSONException {
        long total = 0;
        LocalDate limit = LocalDate.now(ZoneOffset.UTC).plusDays(30);
        for (JSONObject request : mPaymentRequests.values()) {
            if (!request.getBoolean("deleted") && !LocalDate.parse(nextPaymentDate(request)).isAfter(limit)) {
                total += request.getLong("amount") * RAW_PER_CENT;
            }
        }
        return total;
    }

    private List<JSONObject> activeTransactionsNewestFirst() throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject tx : mTransactions.values()) {
            if (tx.getBoolean("is_active")) {
                list.add(tx);
            }
        }
        list.sort(Comparator.comparingLong((JSONObject tx) -> tx.optJSONObject("times").optLong("when_recorded")).reversed());
        return list;
    }

    private Resp withLastModified(Resp resp) throws JSONException {
        long latest = 0;
        for (JSONObject tx : mTransactions.values()) {
            latest = Math.max(latest, tx.getJSONObject("times").getLong("last_modified"));
        }
        return resp.header("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(Instant.ofEpochMilli(latest), ZoneOffset.UTC)));
    }

    /** A goal as the bank holds it, or null. */
    public JSONObject goal(String id) {
        return mGoals.get(id);
    }

    /** A linked account as the bank holds it, its transfers with it, or null. */
    public JSONObject linkedAccount(String id) {
        return mLinkedAccounts.get(id);
    }

    /** The linked accounts, oldest first. */
    public List<JSONObject> linkedAccounts() {
        return new ArrayList<>(mLinkedAccounts.values());
    }

    /** The instant contacts and contact requests as the bank holds them. */
    public List<JSONObject> instantContacts() {
        return new ArrayList<>(mInstantContacts.values());
    }

    /** A bill-pay payee as the bank holds it, or null. */
    public JSONObject payee(String id) {
        return mPayees.get(id);
    }

    /** The bill payments asked for, oldest first. */
    public List<JSONObject> paymentRequests() {
        return new ArrayList<>(mPaymentRequests.values());
    }

    /** Sets when the user's account was opened; deposits are held until it is 30 days old. */
    public void setActivatedOn(long millis) throws JSONException {
        mUsers.get(user()).put("activated_on", millis);
    }

    /** The support conversations, oldest first. */
    public List<JSONObject> conversations() {
        return new ArrayList<>(mConversations.values());
    }

    /** The user's push and email preferences as the bank holds them. */
    public JSONObject preferences() {
        return mPreferences;
    }

    /** Whether the user's photo is on file. */
    public boolean hasFace() {
        return mFiles.containsKey(user() + "/face");
    }

    /** Whether a photo of the transaction is on file. */
    public boolean hasTransactionPhoto(String id) {
        return mFiles.containsKey(user() + "/tx/" + id + "/photo.jpg");
    }

    /** The user's photo as it is on file, or null. */
    public byte[] face() {
        return mFiles.get(user() + "/face");
    }

    /** Whether the user's signature card is on file. */
    public boolean hasSignature() {
        return mFiles.containsKey(user() + "/signature");
    }

    /** The user's bank account, with its routing and account numbers. */
    public JSONObject bankAccount() {
        return mBankAccount;
    }

    /** The PIN the user's card takes. */
    public String cardPin() {
        return mCardPin;
    }

    /** The user's cards as the bank holds them. */
    public List<JSONObject> cards() {
        return mCards;
    }

    /** Turns an account feature ("c2c", "RDC") on or off. */
    public void setFeature(String name, boolean enabled) throws JSONException {
        mFeatures.get(name).put("enabled", enabled);
    }

    /** Spends a transaction from a goal, as the app's goal picker asks the bank to. */
    public void spend(String goalId, String txId) throws JSONException {
        associate(goalId, txId, true);
    }

    /** The goals as the bank holds them, oldest first. */
    public List<JSONObject> goals() {
        return new ArrayList<>(mGoals.values());
    }

    /** A transaction as the bank holds it, or null. */
    public JSONObject transaction(String id) {
        return mTransactions.get(id);
    }

    /** A card purchase posted now, as the card network reports one. */
    public JSONObject addPurchase(String description, long cents) throws JSONException {
        return addTransaction(description, 12, -cents * RAW_PER_CENT, System.currentTimeMillis(), null);
    }

    /** A transaction the bank drops, as a hold that falls away. */
    public void removeTransaction(String id) {
        mTransactions.remove(id);
    }

    /** The newest transaction of the history. */
    public JSONObject newestTransaction() throws JSONException {
        return activeTransactionsNewestFirst().get(0);
    }

    // ----- Routes -----

    void registerRoutes(BankApiServer s) {
        // Sign-in, sign-up and the user
        s.route("POST", "/user-api/mobile-auth-tokens", false, this::signIn);
        s.route("DELETE", "/user-api/mobile-auth-tokens/([^/]+)", true, r -> {
            mSessions.remove(r.group(1));
            return Resp.empty(204);
        });
        s.route("POST", "/user-api/auth", true, r -> {
            JSONObject body = r.json();
            JSONObject user = mUsers.get(r.session.userId);
            boolean ok = user.getString("username").equals(body.optString("username"))
                    && mPassphrases.get(r.session.userId).equals(body.optString("password"));
            return ok ? Resp.empty(204) : Resp.error(401, "Wrong passphrase");
        });
        s.route("GET", "/user-api" + U, true, r -> mine(r) ? Resp.ok(mUsers.get(r.group(1))) : notFound());
        s.route("GET", "/user-api" + U + "/features", true, r -> Resp.ok(new JSONObject(mFeatures)));
        s.route("GET", "/user-api" + U + "/preferences", true, r -> Resp.ok(mPreferences));
        s.route("PUT", "/user-api" + U + "/preferences", true, r -> {
            JSONObject body = r.json();
            mPreferences.put("push_preferences", body.getJSONObject("push_preferences"))
                    .put("email_preferences", body.getJSONObject("email_preferences"));
            return Resp.empty(204);
        });
        s.route("GET", "/user-api" + U + "/bank-accounts", true, r -> Resp.ok(new JSONArray().put(mBankAccount)));
        s.route("POST", "/user-api" + U + "/referrals", true, r -> Resp.empty(204));
        s.route("POST", "/signup-api/instant", false, this::signUp);
        s.route("POST", "/signup-api" + U + "/token", true, r -> {
            String token = UUID.randomUUID().toString();
            mOnboardingTokens.put(token, r.group(1));
            return Resp.ok(new JSONObject().put("token", token));
        });
        s.route("GET", "/client-settings-api/android", false, r -> Resp.ok(new JSONObject()
                .put("min-version", mSeed.getJSONObject("client_settings").getString("min-version"))
                .put("lockout-url", mBaseUri + "/lockout")));
        s.route("GET", "/lockout", false, r -> new Resp(200, ("<html><body><h1>Update required</h1>"
                + "<p>This version of the app no longer works. Update it to keep using your account.</p>"
                + "<p><a href=\"market://details?id=com.drabelor\">Update the app</a></p></body></html>")
                .getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
        s.route("GET", "/static-system-notifications.json", false, r -> Resp.ok(mSeed.getJSONArray("static_notifications")));
        s.route("PUT", "/push-api" + U + "/tokens/gcm/([^/]+)", true, r -> {
            mPushTokens.add(r.group(2));
            return Resp.empty(204);
        });
        s.route("DELETE", "/push-api" + U + "/tokens/gcm/([^/]+)", true, r -> {
            mPushTokens.remove(r.group(2));
            return Resp.empty(204);
        });

        // Balances and transactions
        s.route("GET", "/txs-api" + U + "/balances", true, r -> Resp.ok(balances()));
        s.route("GET", "/accounting-api" + U + "/accounts/primary/balance", true, r -> {
            JSONObject b = balances();
            return Resp.ok(new JSONObject().put("available", b.getLong("available")).put("future", b.getLong("available"))
                    .put("goals", b.getLong("goals")).put("ledger", available()).put("locked_goal", 0)
                    .put("sts", b.getLong("safe_to_spend")));
        });
        s.route("GET", "/txs-api/categories", true, r -> Resp.ok(mCategories));
        s.route("GET", "/txs-api" + U + "/transactions", true, this::listTransactions);
        s.route("GET", "/txs-api" + U + "/modified", true, r -> {
            long since = Long.parseLong(r.query.getOrDefault("timestamp", "0"));
            JSONArray changed = new JSONArray();
            for (JSONObject tx : mTransactions.values()) {
                if (tx.getJSONObject("times").getLong("last_modified") > since) {
                    changed.put(tx);
                }
            }
            return withLastModified(Resp.ok(changed));
        });
        s.route("GET", "/txs-api" + U + "/transactions/([^/]+)", true,
                r -> transaction(r.group(2)) == null ? notFound() : Resp.ok(transaction(r.group(2))));
        s.route("PUT", "/txs-api" + U + "/transactions/([^/]+)", true, this::updateTransaction);

        // Files
        s.route("HEAD", "/asset-api" + U + "/signature.png", true, r -> file(r, "signature") == null ? Resp.empty(404) : Resp.empty(200));
        s.route("PUT", "/asset-api" + U + "/signature.png", true, r -> putFile(r, "signature"));
        s.route("PUT", "/asset-api" + U + "/face", true, r -> putFile(r, "face"));
        s.route("GET", "/asset-api" + U + "/face", true, r -> serveFile(file(r, "face"), "image/jpeg"));
        s.route("GET", "/asset-api" + U + "/transactions/([^/]+)/", true, this::listAttachments);
        s.route("PUT", "/asset-api" + U + "/transactions/([^/]+)/([^/]+)", true, r -> {
            if (transaction(r.group(2)) == null) {
                return notFound();
            }
            return putFile(r, "tx/" + r.group(2) + "/" + r.group(3));
        });
        // Downloads of attachments go through the platform's download manager, unsigned.
        s.route("GET", "/asset-api" + U + "/transactions/([^/]+)/([^/]+)", false,
                r -> serveFile(file(r, "tx/" + r.group(2) + "/" + r.group(3)), r.group(3).endsWith(".pdf") ? "application/pdf" : "image/jpeg"));
        s.route("DELETE", "/asset-api" + U + "/transactions/([^/]+)/([^/]+)", true,
                r -> mFiles.remove(r.group(1) + "/tx/" + r.group(2) + "/" + r.group(3)) == null ? notFound() : Resp.empty(204));

        // Cards
        String cards = "/card-api" + U + "/accounts/primary/cards";
        s.route("GET", cards, true, r -> Resp.ok(new JSONArray(mCards)));
        s.route("POST", cards + "/([^/]+)/block", true, r -> setCardStatus(r.group(2), "OPEN", "BLOCKED"));
        s.route("POST", cards + "/([^/]+)/unblock", true, r -> setCardStatus(r.group(2), "BLOCKED", "OPEN"));
        s.route("POST", cards + "/activate", true, this::activateCard);
        s.route("POST", cards + "/pin", true, r -> {
            JSONObject body = r.json();
            if (!mPassphrases.get(r.session.userId).equals(body.optString("passphrase"))) {
                return Resp.error(403, "Wrong passphrase");
            }
            mCardPin = body.getString("pin");
            return Resp.empty(204);
        });

        // Deposits
        String deposit = "/deposit-api" + U;
        s.route("GET", deposit + "/transactions/counts", true, r -> Resp.ok(new JSONObject().put("pending", mPendingDeposits)));
        s.route("GET", deposit + "/velocity/limits/daily", true, r -> Resp.ok(new JSONObject().put("daily_limit", DEPOSIT_DAILY_LIMIT)
                .put("remaining", new JSONObject().put("maxDeposits", Math.max(0, DEPOSITS_PER_DAY - depositsToday()))
                        .put("maxAmount", Math.max(0, DEPOSIT_DAILY_LIMIT - depositedToday())))));
        s.route("GET", deposit + "/velocity/allowed", true, r -> {
            String error = depositError(Long.parseLong(r.query.get("amount")));
            return Resp.ok(error == null ? new JSONObject().put("valid", true)
                    : new JSONObject().put("valid", false).put("errors", new JSONArray().put(error)));
        });
        s.route("GET", deposit + "/matures", true, r -> {
            long activated = mUsers.get(r.session.userId).optLong("activated_on", System.currentTimeMillis());
            long matures = activated + 30 * DAY;
            return Resp.ok(new JSONObject().put("is_mature", System.currentTimeMillis() >= matures)
                    .put("activated_on", activated).put("matures_on", matures));
        });
        s.route("POST", deposit + "/deposit", true, this::deposit);

        // Goals
        String goals = "/goals-api" + U + "/goals";
        s.route("GET", goals, true, this::listGoals);
        s.route("POST", goals, true, r -> {
            JSONObject goal = r.json();
            long now = System.currentTimeMillis();
            goal.put("id", newId("g")).put("user_id", r.session.userId).put("created", now).put("modified", now)
                    .put("archived", false).put("entry_ids", new JSONArray());
            if (!goal.has("color")) {
                // The bank picks a new goal's colour, in turn from its palette.
                goal.put("color", GOAL_COLORS[mGoals.size() % GOAL_COLORS.length]);
            }
            if (goal.optLong("target_amount") == 0) {
                goal.put("target_amount", goal.optLong("amount"));
            }
            mGoals.put(goal.getString("id"), goal);
            return Resp.ok(goal);
        });
        s.route("PUT", goals + "/([^/]+)", true, r -> {
            JSONObject goal = mGoals.get(r.group(2));
            if (goal == null) {
                return notFound();
            }
            JSONObject body = r.json();
            // A goal's amount is its target less what was spent from it; a new target keeps the spent part.
            long spent = goal.getLong("target_amount") - goal.getLong("amount");
            for (String key : new String[] {"name", "color", "archived", "locked", "paused", "finish", "description", "target_amount", "references"}) {
                if (body.has(key)) {
                    goal.put(key, body.get(key));
                }
            }
            goal.put("amount", goal.getLong("target_amount") - spent).put("modified", System.currentTimeMillis());
            return Resp.empty(204);
        });
        s.route("POST", goals + "/transfers", true, r -> {
            JSONObject body = r.json();
            JSONObject from = body.has("from_goal_id") ? mGoals.get(body.getString("from_goal_id")) : null;
            JSONObject to = body.has("to_goal_id") ? mGoals.get(body.getString("to_goal_id")) : null;
            long amount = body.getLong("amount");
            if (from == null || to == null || amount <= 0 || from.getLong("contributed_amount") < amount) {
                return Resp.error(400, "Invalid transfer");
            }
            contribute(from, -amount);
            contribute(to, amount);
            return Resp.empty(204);
        });
        s.route("POST", goals + "/([^/]+)/transactions", true, r -> {
            JSONObject goal = mGoals.get(r.group(2));
            long amount = r.json().getLong("amount");
            if (goal == null) {
                return notFound();
            }
            if (amount > 0 ? amount > balances().getLong("safe_to_spend") : -amount > goal.getLong("contributed_amount")) {
                return Resp.error(400, "Not enough money");
            }
            contribute(goal, amount);
            return Resp.empty(204);
        });
        s.route("POST", goals + "/([^/]+)/associations", true, r -> associate(r.group(2), r.json().getString("entry_id"), true));
        s.route("DELETE", goals + "/([^/]+)/associations/([^/]+)", true, r -> associate(r.group(2), r.group(3), false));

        // Instant transfers
        String c2c = "/c2c-api" + U;
        s.route("GET", c2c + "/contacts/validate", true, this::validateContact);
        s.route("GET", c2c + "/contacts", true, r -> Resp.ok(instantContacts(false)));
        s.route("GET", c2c + "/contacts/requests", true, r -> Resp.ok(instantContacts(true)));
        s.route("POST", c2c + "/contacts", true, this::createInstantContact);
        s.route("GET", c2c + "/contacts/([^/]+)", true,
                r -> mInstantContacts.containsKey(r.group(2)) ? Resp.ok(publicContact(mInstantContacts.get(r.group(2)))) : notFound());
        s.route("POST", c2c + "/contacts/([^/]+)", true, r -> {
            JSONObject contact = mInstantContacts.get(r.group(2));
            if (contact == null) {
                return notFound();
            }
            JSONObject body = r.json();
            contact.put("name", body.optString("name", contact.getString("name"))).put("memo", body.optString("memo", ""))
                    .put("when_modified", System.currentTimeMillis());
            return Resp.empty(204);
        });
        s.route("DELETE", c2c + "/contacts/([^/]+)", true, r -> mInstantContacts.remove(r.group(2)) == null ? notFound() : Resp.empty(204));
        s.route("POST", c2c + "/contacts/([^/]+)/respond", true, r -> {
            JSONObject contact = mInstantContacts.get(r.group(2));
            // An accepted request that still waits for its code may be accepted again, for a new code.
            if (contact == null || !(contact.getBoolean("request") || "PENDING_TWO_FACTOR".equals(contact.optString("status")))) {
                return notFound();
            }
            if ("approve".equals(r.json().optString("response"))) {
                // An accepted request still needs the code sent to the user, as a new contact does.
                contact.put("request", false).put("accepted", true).put("status", "PENDING_TWO_FACTOR")
                        .put("when_modified", System.currentTimeMillis());
                mInstantPins.put(r.group(2), String.format("%04d", mRandom.nextInt(10000)));
            } else {
                mInstantContacts.remove(r.group(2));
            }
            return Resp.empty(204);
        });
        s.route("POST", c2c + "/contacts/([^/]+)/confirm", true, r -> {
            JSONObject contact = mInstantContacts.get(r.group(2));
            if (contact == null) {
                return notFound();
            }
            if (!r.json().optString("pin").equals(mInstantPins.get(r.group(2)))) {
                return Resp.error(401, "Wrong code");
            }
            mInstantPins.remove(r.group(2));
            // A confirmed new contact waits for the other person; a confirmed accepted request is done.
            contact.put("status", contact.optBoolean("accepted") ? "APPROVED" : "WAITING").put("when_modified", System.currentTimeMillis());
            return Resp.empty(204);
        });
        s.route("POST", c2c + "/transfers", true, this::instantTransfer);
        s.route("GET", c2c + "/transfers/([^/]+)", true,
                r -> mInstantTransfers.containsKey(r.group(2)) ? Resp.ok(mInstantTransfers.get(r.group(2))) : notFound());
        s.route("GET", c2c + "/velocity/max", true, r -> Resp.ok(mSeed.getJSONObject("instant_limits")));
        s.route("GET", c2c + "/velocity/remaining", true, r -> Resp.ok(new JSONObject()
                .put("daily", mSeed.getJSONObject("instant_limits").getLong("daily") - instantSentSince(DAY))
                .put("monthly", mSeed.getJSONObject("instant_limits").getLong("monthly") - instantSentSince(30 * DAY))));
        s.route("GET", c2c + "/contacts/([^/]+)/face", true, r -> notFound());

        // Bill pay
        String pay = "/payments-api" + U;
        s.route("GET", pay + "/contacts", true, r -> Resp.ok(new JSONArray(mPayees.values())));
        s.route("POST", pay + "/contacts", true, r -> {
            JSONObject payee = r.json();
            for (JSONObject other : mPayees.values()) {
                if (other.optString("contact_name").equalsIgnoreCase(payee.optString("contact_name"))
                        && other.optString("account_number").equals(payee.optString("account_number"))) {
                    return Resp.error(409, "Payee already exists");
                }
            }
            payee.put("uuid", newId("p")).put("user_uuid", r.session.userId).put("is_new", true)
                    .put("electronic", "company".equals(payee.optString("contact_type"))).remove("category_ids");
            mPayees.put(payee.getString("uuid"), payee);
            return Resp.ok(payee);
        });
        s.route("PUT", pay + "/contacts/([^/]+)", true, r -> {
            JSONObject payee = mPayees.get(r.group(2));
            if (payee == null) {
                return notFound();
            }
            JSONObject body = r.json();
            for (String key : keys(body)) {
                if (!key.equals("uuid") && !key.equals("category_ids")) {
                    payee.put(key, body.get(key));
                }
            }
            return Resp.empty(204);
        });
        s.route("DELETE", pay + "/contacts/([^/]+)", true, r -> mPayees.remove(r.group(2)) == null ? notFound() : Resp.empty(204));
        s.route("GET", "/payments-api/payment-scheduling/(check|electronic)", true, r -> Resp.ok(paymentSchedule(
                r.group(1).equals("check") ? 5 : 2, LocalDate.parse(r.query.get("first")), Integer.parseInt(r.query.getOrDefault("count", "365")))));
        s.route("GET", pay + "/next-payments", true, r -> {
            JSONArray payments = new JSONArray();
            for (JSONObject request : mPaymentRequests.values()) {
                if (!request.getBoolean("deleted")) {
                    payments.put(payment(request));
                }
            }
            return Resp.ok(payments);
        });
        s.route("GET", pay + "/payment_requests/([^/]+)", true,
                r -> mPaymentRequests.containsKey(r.group(2)) ? Resp.ok(mPaymentRequests.get(r.group(2))) : notFound());
        s.route("POST", pay + "/payment_requests", true, this::createPaymentRequest);
        s.route("PUT", pay + "/payment_requests/([^/]+)", true, this::updatePaymentRequest);
        s.route("DELETE", pay + "/payment_requests/([^/]+)", true, r -> {
            JSONObject request = mPaymentRequests.get(r.group(2));
            if (request == null) {
                return notFound();
            }
            request.put("deleted", true);
            return Resp.empty(204);
        });
        s.route("GET", pay + "/payments/([^/]+)", true, r -> {
            for (JSONObject request : mPaymentRequests.values()) {
                if (("pay-" + request.getString("uuid")).equals(r.group(2))) {
                    return Resp.ok(payment(request));
                }
            }
            return notFound();
        });
        s.route("POST", "/sec-api/verify/([^/]+)/sms", true, r -> {
            mSmsCode = String.format("%04d", mRandom.nextInt(10000));
            return Resp.empty(204);
        });

        // Linked accounts
        String linked = "/transfer-api" + U + "/linked";
        s.route("GET", linked + "/all", true, r -> Resp.ok(new JSONObject().put("accounts", new JSONArray(mLinkedAccounts.values()))
                .put("advice", new JSONObject().put("settlement", settlementAdvice()))));
        s.route("POST", linked + "/accounts", true, this::linkAccount);
        s.route("POST", linked + "/accounts/([^/]+)/verification", true, r -> {
            JSONObject account = mLinkedAccounts.get(r.group(2));
            long[] deposits = mMicroDeposits.get(r.group(2));
            if (account == null || deposits == null) {
                return notFound();
            }
            JSONObject body = r.json();
            long one = body.getLong("deposit_one");
            long two = body.getLong("deposit_two");
            if (!((one == deposits[0] && two == deposits[1]) || (one == deposits[1] && two == deposits[0]))) {
                return Resp.error(400, "The amounts don't match");
            }
            mMicroDeposits.remove(r.group(2));
            account.put("status", "CONFIRMED").put("date_modified", System.currentTimeMillis());
            return Resp.empty(204);
        });
        s.route("PUT", linked + "/accounts/([^/]+)", true, r -> {
            JSONObject account = mLinkedAccounts.get(r.group(2));
            if (account == null) {
                return notFound();
            }
            account.put("name", r.json().getString("name")).put("date_modified", System.currentTimeMillis());
            return Resp.empty(204);
        });
        s.route("DELETE", linked + "/accounts/([^/]+)", true, r -> mLinkedAccounts.remove(r.group(2)) == null ? notFound() : Resp.empty(204));
        s.route("POST", linked + "/accounts/([^/]+)/transfers", true, this::createLinkedTransfer);
        s.route("PUT", linked + "/accounts/([^/]+)/transfers/([^/]+)", true, r -> {
            JSONObject transfer = linkedTransfer(r.group(2), r.group(3));
            if (transfer == null) {
                return notFound();
            }
            JSONObject body = r.json();
            long initiateOn = body.optLong("initiate_on", transfer.optLong("initiate_on"));
            transfer.put("amount", body.getLong("amount")).put("initiate_on", initiateOn).put("date_modified", System.currentTimeMillis());
            transfer.getJSONObject("display").put("date", initiateOn);
            return Resp.empty(204);
        });
        s.route("DELETE", linked + "/accounts/([^/]+)/transfers/([^/]+)", true, r -> {
            JSONObject transfer = linkedTransfer(r.group(2), r.group(3));
            if (transfer == null) {
                return notFound();
            }
            transfer.put("status", "DELETED").getJSONObject("display").put("visible", false);
            return Resp.empty(204);
        });

        // Support and help
        String chats = "/message-api" + U + "/chats";
        s.route("GET", chats, true, r -> Resp.ok(new JSONArray(mConversations.values())));
        s.route("POST", chats, true, r -> {
            JSONObject body = r.json();
            long now = System.currentTimeMillis();
            JSONObject chat = new JSONObject().put("uuid", newId("chat")).put("user_uuid", r.session.userId)
                    .put("subject", body.getString("subject")).put("resolved", body.optBoolean("resolved"))
                    .put("created_at", now).put("updated_at", now).put("messages", new JSONArray());
            JSONObject message = body.getJSONObject("message");
            addMessage(chat, null, message.getString("body"), now).put("target_type", message.opt("target_type"))
                    .put("target_uuid", message.opt("target_uuid"));
            agentReply(chat);
            mConversations.put(chat.getString("uuid"), chat);
            return Resp.ok(chat);
        });
        s.route("PUT", chats + "/([^/]+)", true, r -> {
            JSONObject chat = mConversations.get(r.group(2));
            if (chat == null) {
                return notFound();
            }
            JSONObject body = r.json();
            chat.put("subject", body.optString("subject", chat.getString("subject"))).put("resolved", body.optBoolean("resolved"))
                    .put("updated_at", System.currentTimeMillis());
            return Resp.ok(chat);
        });
        s.route("POST", chats + "/([^/]+)/messages", true, r -> {
            JSONObject chat = mConversations.get(r.group(2));
            if (chat == null) {
                return notFound();
            }
            JSONObject body = r.json();
            JSONObject message = addMessage(chat, null, body.getString("body"), System.currentTimeMillis())
                    .put("target_type", body.opt("target_type")).put("target_uuid", body.opt("target_uuid"));
            chat.put("resolved", false);
            agentReply(chat);
            return Resp.ok(message);
        });
        s.route("PUT", "/message-api" + U + "/messages/([^/]+)/read", true, r -> {
            for (JSONObject chat : mConversations.values()) {
                for (Object m : items(chat.getJSONArray("messages"))) {
                    JSONObject message = (JSONObject) m;
                    if (message.getString("uuid").equals(r.group(2))) {
                        message.put("read", true).put("updated_at", System.currentTimeMillis());
                        return Resp.ok(message);
                    }
                }
            }
            return notFound();
        });
        s.route("GET", "/help-api/keywords", false, r -> {
            JSONArray keywords = new JSONArray();
            for (Object k : items(mSeed.getJSONArray("help_keywords"))) {
                keywords.put(keyword((JSONArray) k));
            }
            return Resp.ok(keywords);
        });
        s.route("GET", "/help-api/search", false, this::searchHelp);

        // ATMs
        s.route("GET", "/atm-api/box/([-0-9.]+),([-0-9.]+)_([-0-9.]+),([-0-9.]+)", false, r -> {
            double north = Double.parseDouble(r.group(1));
            double west = Double.parseDouble(r.group(2));
            double south = Double.parseDouble(r.group(3));
            double east = Double.parseDouble(r.group(4));
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "150"));
            JSONArray inside = new JSONArray();
            for (Object o : items(mSeed.getJSONArray("atms"))) {
                JSONArray atm = (JSONArray) o;
                double lat = atm.getDouble(2);
                double lng = atm.getDouble(3);
                if (lat <= Math.max(north, south) && lat >= Math.min(north, south)
                        && lng >= Math.min(west, east) && lng <= Math.max(west, east) && inside.length() < limit) {
                    inside.put(atm(atm));
                }
            }
            return Resp.ok(inside);
        });
        s.route("GET", "/atm-api/nearest/([-0-9.]+),([-0-9.]+)", false, r -> {
            double lat = Double.parseDouble(r.group(1));
            double lng = Double.parseDouble(r.group(2));
            JSONArray nearest = null;
            double best = Double.MAX_VALUE;
            for (Object o : items(mSeed.getJSONArray("atms"))) {
                JSONArray atm = (JSONArray) o;
                double distance = distanceKm(lat, lng, atm.getDouble(2), atm.getDouble(3));
                if (distance < best) {
                    best = distance;
                    nearest = atm;
                }
            }
            return nearest == null ? notFound() : Resp.ok(atm(nearest));
        });
    }

    static List<Object> items(JSONArray array) throws JSONException {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.get(i));
        }
        return items;
    }

    static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        java.util.Iterator<String> it = object.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        return keys;
    }

    private boolean mine(Req r) throws JSONException {
        return r.session.userId.equals(r.group(1));
    }

    private static Resp notFound() {
        return Resp.error(404, "Not found");
    }

    // ----- Handlers -----

    private Resp signIn(Req r) throws JSONException {
        JSONObject body = r.json();
        for (JSONObject user : mUsers.values()) {
            if (user.getString("username").equalsIgnoreCase(body.optString("username"))
                    && mPassphrases.get(user.getString("uuid")).equals(body.optString("password"))) {
                return Resp.ok(issueTokens(user));
            }
        }
        return Resp.error(401, "Invalid credentials");
    }

    private JSONObject issueTokens(JSONObject user) throws JSONException {
        byte[] secret = new byte[24];
        mRandom.nextBytes(secret);
        Session session = new Session(user.getString("uuid"), UUID.randomUUID().toString(),
                java.util.Base64.getEncoder().encodeToString(secret));
        mSessions.put(session.token, session);
        return new JSONObject().put("uuid", session.userId).put("token", session.token).put("secret", session.secret)
                .put("account_state_id", user.getInt("account_state_id")).put("username", user.getString("username"))
                .put("given_name", user.getString("given_name")).put("family_name", user.getString("family_name"));
    }

    private Resp signUp(Req r) throws JSONException {
        JSONObject body = r.json();
        String email = body.optString("email");
        String username = body.optString("username");
        String passphrase = body.optString("passphrase");
        JSONArray errors = new JSONArray();
        if (!email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) {
            errors.put(signUpError("invalidEmail", "That email address doesn't look right."));
        }
        if (!username.matches("^[A-Za-z0-9_.]{3,30}$")) {
            errors.put(signUpError("invalidUsername", "Usernames are 3 to 30 letters, digits, dots or underscores."));
        }
        if (passphrase.length() < 8) {
            errors.put(signUpError("invalidPassphrase", "Passphrases are at least 8 characters."));
        }
        for (JSONObject user : mUsers.values()) {
            if (user.getString("username").equalsIgnoreCase(username)) {
                errors.put(signUpError("duplicateUsername", "That username is taken."));
            }
            if (user.getString("email").equalsIgnoreCase(email)) {
                errors.put(signUpError("duplicateEmail", "An account already uses that email address."));
            }
        }
        if (errors.length() > 0) {
            return Resp.json(400, new JSONObject().put("errors", errors));
        }
        String uid = newId("u");
        JSONObject user = new JSONObject().put("uuid", uid).put("tracking_id", newId("t")).put("username", username)
                .put("given_name", "").put("family_name", "").put("email", email).put("partner", "BBVA")
                .put("account_state_id", 2);
        mUsers.put(uid, user);
        mPassphrases.put(uid, passphrase);
        return Resp.ok(new JSONObject().put("invitation", new JSONObject().put("invitation_id", newId("inv")).put("user_id", uid)
                .put("requires_funding", true)).put("user", user).put("mobile_auth_token", issueTokens(user)));
    }

    private static JSONObject signUpError(String key, String message) throws JSONException {
        return new JSONObject().put("error_key", key).put("message", message);
    }

    public JSONObject balances() throws JSONException {
        long available = available();
        long goals = goalsTotal();
        long bills = billsTotal();
        return new JSONObject().put("available", available).put("goals", goals).put("bills", bills)
                .put("safe_to_spend", available - goals - bills);
    }

    private Resp listTransactions(Req r) throws JSONException {
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "50"));
        String before = r.query.get("before");
        List<JSONObject> all = activeTransactionsNewestFirst();
        int start = 0;
        if (before != null) {
            start = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).getString("uuid").equals(before)) {
                    start = i + 1;
                }
            }
        }
        return withLastModified(Resp.ok(new JSONArray(all.subList(start, Math.min(all.size(), start + limit)))));
    }

    private Resp updateTransaction(Req r) throws JSONException {
        JSONObject tx = transaction(r.group(2));
        if (tx == null) {
            return notFound();
        }
        JSONObject body = r.json();
        tx.put("description", body.optString("description", tx.getString("description")))
                .put("memo", body.optString("memo", "")).put("labels", body.optJSONArray("labels") == null ? new JSONArray() : body.getJSONArray("labels"));
        JSONArray categoryIds = body.optJSONArray("category_ids");
        if (categoryIds != null && categoryIds.length() > 0 && mCategoryById.containsKey(categoryIds.getInt(0))) {
            tx.put("categories", new JSONArray().put(mCategoryById.get(categoryIds.getInt(0))));
        }
        JSONObject geo = body.optJSONObject("geo");
        if (geo != null) {
            if (geo.optString("street").isEmpty() && geo.optString("city").isEmpty()) {
                tx.remove("geo");
            } else {
                tx.put("geo", geo);
            }
        }
        touch(tx);
        return Resp.empty(204);
    }

    private byte[] file(Req r, String name) throws JSONException {
        return mFiles.get(r.group(1) + "/" + name);
    }

    private Resp putFile(Req r, String name) throws JSONException {
        mFiles.put(r.group(1) + "/" + name, r.body);
        return Resp.empty(204);
    }

    private static Resp serveFile(byte[] bytes, String type) throws JSONException {
        return bytes == null ? notFound() : new Resp(200, bytes, type);
    }

    private Resp listAttachments(Req r) throws JSONException {
        String prefix = r.group(1) + "/tx/" + r.group(2) + "/";
        JSONArray list = new JSONArray();
        for (String key : new java.util.TreeSet<>(mFiles.keySet())) {
            if (key.startsWith(prefix)) {
                String name = key.substring(prefix.length());
                list.put(new JSONObject().put("asset_name", name).put("type_id", r.group(2))
                        .put("url", mBaseUri + "/asset-api/users/" + r.group(1) + "/transactions/" + r.group(2) + "/" + name));
            }
        }
        return Resp.ok(list);
    }

    private Resp setCardStatus(String cardId, String from, String to) throws JSONException {
        for (JSONObject card : mCards) {
            if (card.getString("card_id").equals(cardId)) {
                if (!card.getString("card_status").equals(from)) {
                    return Resp.error(409, "Card is " + card.getString("card_status"));
                }
                card.put("card_status", to);
                return Resp.empty(204);
            }
        }
        return notFound();
    }

    /** Activates the ordered card whose last four digits and expiry match; the passphrase confirms. */
    private Resp activateCard(Req r) throws JSONException {
        JSONObject body = r.json();
        if (!mPassphrases.get(r.session.userId).equals(body.optString("passphrase"))) {
            return Resp.error(403, "Wrong passphrase");
        }
        JSONObject expiration = body.getJSONObject("card_expiration");
        for (JSONObject card : mCards) {
            if ("ORDERED".equals(card.getString("card_status"))) {
                LocalDate expires = LocalDate.parse(card.getString("expiration_date").substring(0, 10));
                if (!card.getString("indent").equals(body.optString("indent"))
                        || expires.getMonthValue() != expiration.getInt("month") || expires.getYear() % 100 != expiration.getInt("year") % 100) {
                    return Resp.error(400, "The card details don't match");
                }
                for (JSONObject other : mCards) {
                    if ("OPEN".equals(other.getString("card_status")) || "BLOCKED".equals(other.getString("card_status"))) {
                        other.put("card_status", "RETIRED");
                    }
                }
                card.put("card_status", "OPEN").put("activated", true).put("activation_timestamp", System.currentTimeMillis());
                mCardPin = body.optString("pin", mCardPin);
                return Resp.empty(204);
            }
        }
        return notFound();
    }

    private static final long DEPOSIT_DAILY_LIMIT = 25000000L;
    private static final int DEPOSITS_PER_DAY = 3;

    private List<JSONObject> depositsSince(long since) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject tx : mTransactions.values()) {
            if ("CHECK_DEPOSIT".equals(tx.optString("transaction_type")) && tx.getJSONObject("times").getLong("when_recorded") >= since) {
                list.add(tx);
            }
        }
        return list;
    }

    private int depositsToday() throws JSONException {
        return depositsSince(System.currentTimeMillis() - DAY).size();
    }

    private long depositedToday() throws JSONException {
        long total = 0;
        for (JSONObject tx : depositsSince(System.currentTimeMillis() - DAY)) {
            total += tx.getJSONObject("amounts").getLong("amount");
        }
        return total;
    }

    private String depositError(long amount) throws JSONException {
        if (amount <= 0) {
            return "The amount must be more than zero.";
        } else if (depositsToday() >= DEPOSITS_PER_DAY) {
            return "You've reached today's number of deposits.";
        } else if (depositedToday() + amount > DEPOSIT_DAILY_LIMIT) {
            return "That's more than you can deposit today.";
        }
        return null;
    }

    /** A check deposit (front, rear and req parts) becomes a pending credit on hold. */
    private Resp deposit(Req r) throws JSONException {
        Map<String, byte[]> parts = Multipart.parse(r.header("Content-Type"), r.body);
        if (!parts.containsKey("front") || !parts.containsKey("rear") || !parts.containsKey("req")) {
            return Resp.json(400, new JSONObject().put("Message", "Both sides of the check are needed."));
        }
        JSONObject req = new JSONObject(new String(parts.get("req"), StandardCharsets.UTF_8));
        long amount = req.getLong("amount");
        String error = depositError(amount);
        if (error != null) {
            return Resp.json(400, new JSONObject().put("Message", error));
        }
        JSONObject tx = addDeposit(amount);
        mFiles.put(r.group(1) + "/tx/" + tx.getString("uuid") + "/photo.jpg", parts.get("front"));
        return Resp.ok(new JSONObject().put("message", "Your deposit is on its way."));
    }

    /** A check deposit, pending and on hold, as an accepted upload leaves it. */
    public JSONObject addDeposit(long amount) throws JSONException {
        JSONObject tx = addTransaction("Check deposit", 41, amount, System.currentTimeMillis(), null);
        tx.put("is_hold", true).put("transaction_type", "CHECK_DEPOSIT");
        mPendingDeposits++;
        return tx;
    }

    private Resp listGoals(Req r) throws JSONException {
        List<JSONObject> goals = new ArrayList<>();
        for (JSONObject goal : mGoals.values()) {
            if (!goal.getBoolean("archived")) {
                goals.add(goal);
            }
        }
        if ("popular".equals(r.query.get("filter_method"))) {
            goals.sort(Comparator.comparingLong((JSONObject g) -> g.optLong("modified")).reversed());
            int limit = Integer.parseInt(r.query.getOrDefault("filter_limit", "2"));
            goals = goals.subList(0, Math.min(limit, goals.size()));
        }
        return Resp.ok(new JSONArray(goals));
    }

    private void contribute(JSONObject goal, long amount) throws JSONException {
        goal.put("contributed_amount", goal.getLong("contributed_amount") + amount).put("modified", System.currentTimeMillis());
    }

    /** Spending from a goal: the transaction's amount leaves the goal; removing it puts it back. */
    private Resp associate(String goalId, String txId, boolean add) throws JSONException {
        JSONObject goal = mGoals.get(goalId);
        JSONObject tx = transaction(txId);
        if (goal == null || tx == null) {
            return notFound();
        }
        JSONArray entries = goal.getJSONArray("entry_ids");
        boolean present = false;
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getString(i).equals(txId)) {
                present = true;
                if (!add) {
                    entries.remove(i);
                }
            }
        }
        long amount = tx.getJSONObject("amounts").getLong("amount");
        if (add && !present) {
            entries.put(txId);
            tx.put("goal_id", goalId);
            contribute(goal, -amount);
            goal.put("amount", goal.getLong("amount") - amount);
        } else if (!add && present) {
            tx.remove("goal_id");
            contribute(goal, amount);
            goal.put("amount", goal.getLong("amount") + amount);
        }
        touch(tx);
        return Resp.empty(204);
    }

    private Resp validateContact(Req r) throws JSONException {
        String email = r.query.getOrDefault("email", "");
        String phone = r.query.getOrDefault("phone", "");
        if (email.isEmpty() && phone.isEmpty()) {
            return Resp.error(400, "An email or phone is needed");
        }
        for (JSONObject contact : mInstantContacts.values()) {
            if ((!email.isEmpty() && email.equalsIgnoreCase(contact.optString("email")))
                    || (!phone.isEmpty() && digits(phone).equals(digits(contact.optString("phone"))))) {
                return Resp.error(409, "Already a contact");
            }
        }
        JSONObject person = directoryEntry(email, phone);
        return person == null ? notFound() : Resp.ok(new JSONObject().put("name", person.getString("name")));
    }

    private JSONObject directoryEntry(String email, String phone) throws JSONException {
        for (Object o : items(mSeed.getJSONArray("directory"))) {
            JSONObject person = (JSONObject) o;
            if ((email != null && !email.isEmpty() && email.equalsIgnoreCase(person.getString("email")))
                    || (phone != null && !phone.isEmpty() && digits(phone).equals(digits(person.getString("phone"))))) {
                return person;
            }
        }
        return null;
    }

    /** A phone number as its digits alone, however it was written. */
    private static String digits(String phone) {
        return phone.replaceAll("\\D", "");
    }

    private JSONArray instantContacts(boolean requests) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject contact : mInstantContacts.values()) {
            if (contact.getBoolean("request") == requests) {
                list.put(publicContact(contact));
            }
        }
        return list;
    }

    private static JSONObject publicContact(JSONObject contact) throws JSONException {
        JSONObject copy = new JSONObject(contact.toString());
        copy.remove("request");
        return copy;
    }

    /** A new contact waits for the code sent to confirm it, then for the other person. */
    private Resp createInstantContact(Req r) throws JSONException {
        JSONObject body = r.json();
        JSONObject person = directoryEntry(body.optString("email"), body.optString("phone"));
        if (person == null) {
            return notFound();
        }
        long now = System.currentTimeMillis();
        JSONObject contact = new JSONObject().put("contact_id", newId("ic")).put("name", body.optString("name", person.getString("name")))
                .put("email", body.optString("email", "")).put("phone", body.optString("phone", "")).put("memo", body.optString("memo", ""))
                .put("status", "PENDING_TWO_FACTOR").put("when_created", now).put("when_modified", now).put("request", false);
        mInstantContacts.put(contact.getString("contact_id"), contact);
        mInstantPins.put(contact.getString("contact_id"), String.format("%04d", mRandom.nextInt(10000)));
        return Resp.ok(publicContact(contact));
    }

    private long instantSentSince(long window) throws JSONException {
        long since = System.currentTimeMillis() - window;
        long total = 0;
        for (JSONObject transfer : mInstantTransfers.values()) {
            if (transfer.getLong("when_created") >= since) {
                total += transfer.getLong("amount");
            }
        }
        return total;
    }

    /** Money goes to an approved contact at once; to any other it waits as pending. */
    private Resp instantTransfer(Req r) throws JSONException {
        JSONObject body = r.json();
        JSONObject contact = mInstantContacts.get(body.optString("contact_id"));
        long amount = body.getLong("amount");
        if (contact == null) {
            return notFound();
        }
        long dailyLeft = mSeed.getJSONObject("instant_limits").getLong("daily") - instantSentSince(DAY);
        if (amount <= 0 || amount > dailyLeft || amount > balances().getLong("safe_to_spend")) {
            return Resp.error(400, "That amount can't be sent");
        }
        long now = System.currentTimeMillis();
        boolean approved = "APPROVED".equals(contact.optString("status"));
        JSONObject transfer = new JSONObject().put("transfer_id", newId("it")).put("contact_id", contact.getString("contact_id"))
                .put("status", approved ? "COMPLETED" : "PENDING").put("amount", amount).put("memo", body.optString("memo", ""))
                .put("when_created", now).put("when_modified", now).put("when_completed", approved ? now : 0);
        mInstantTransfers.put(transfer.getString("transfer_id"), transfer);
        JSONObject tx = addTransaction(contact.getString("name"), 41, -amount, now, null);
        tx.put("arroway_id", new JSONObject().put("id", transfer.getString("transfer_id"))).put("memo", body.optString("memo", ""));
        tx.put("is_hold", !approved);
        return Resp.ok(transfer);
    }

    /** Business days from first: a payment withdrawn on a day arrives lead business days later. */
    private static JSONObject paymentSchedule(int lead, LocalDate first, int count) throws JSONException {
        JSONObject schedule = new JSONObject();
        for (LocalDate day = first; !day.isAfter(first.plusDays(count - 1)); day = day.plusDays(1)) {
            if (isBusinessDay(day)) {
                LocalDate arrival = addBusinessDays(day, lead);
                schedule.put(arrival.toString(), new JSONObject().put("send", day.toString()).put("withdrawal", day.toString()));
            }
        }
        return schedule;
    }

    private static boolean isBusinessDay(LocalDate day) {
        return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    private static LocalDate addBusinessDays(LocalDate day, int days) {
        LocalDate result = day;
        for (int i = 0; i < days; ) {
            result = result.plusDays(1);
            if (isBusinessDay(result)) {
                i++;
            }
        }
        return result;
    }

    private String nextPaymentDate(JSONObject request) throws JSONException {
        LocalDate date = LocalDate.parse(request.optString("arrive_by", request.optString("initial_date", LocalDate.now().toString())));
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        String periodicity = request.optString("periodicity", "once");
        while (date.isBefore(today) && !"once".equals(periodicity)) {
            switch (periodicity) {
                case "weekly": date = date.plusWeeks(1); break;
                case "fortnightly": date = date.plusWeeks(2); break;
                case "yearly": date = date.plusYears(1); break;
                default: date = date.plusMonths(1); break;
            }
        }
        return date.toString();
    }

    /** The next payment a request makes. */
    private JSONObject payment(JSONObject request) throws JSONException {
        String arrive = nextPaymentDate(request);
        JSONObject payee = mPayees.get(request.getString("contact_uuid"));
        int lead = payee != null && payee.optBoolean("electronic") ? 2 : 5;
        LocalDate withdrawal = LocalDate.parse(arrive);
        for (int i = 0; i < lead; ) {
            withdrawal = withdrawal.minusDays(1);
            if (isBusinessDay(withdrawal)) {
                i++;
            }
        }
        JSONObject payment = new JSONObject().put("uuid", "pay-" + request.getString("uuid")).put("user_uuid", request.getString("user_uuid"))
                .put("contact_uuid", request.getString("contact_uuid")).put("payment_request_id", request.getString("uuid"))
                .put("send_error_count", 0).put("is_sent", false).put("failed", false).put("deleted", request.getBoolean("deleted"))
                .put("amount", request.getLong("amount")).put("memo", request.optString("memo", "")).put("date", arrive)
                .put("date_created", request.optString("date_created")).put("withdrawal", withdrawal.toString()).put("arrive_by", arrive)
                .put("payment_request", request);
        if (payee != null) {
            payment.put("contact", payee);
        }
        return payment;
    }

    /** A payment that needs a PIN is refused without the code of the last SMS. */
    private Resp checkPin(Req r, int status) throws JSONException {
        String pin = r.query.get("pin");
        if (pin != null && !pin.equals(mSmsCode)) {
            return Resp.error(status, "Invalid pin");
        }
        return null;
    }

    private Resp createPaymentRequest(Req r) throws JSONException {
        Resp refused = checkPin(r, 400);
        if (refused != null) {
            return refused;
        }
        JSONObject request = r.json();
        if (!mPayees.containsKey(request.optString("contact_uuid"))) {
            return Resp.error(400, "Unknown payee");
        }
        if (request.optLong("amount") <= 0) {
            return Resp.error(400, "The amount must be more than zero.");
        }
        request.put("uuid", newId("pr")).put("user_uuid", r.session.userId).put("deleted", false)
                .put("when_requested", System.currentTimeMillis()).put("date_created", LocalDate.now(ZoneOffset.UTC).toString());
        mPaymentRequests.put(request.getString("uuid"), request);
        mPayees.get(request.getString("contact_uuid")).put("is_new", false);
        return Resp.ok(new JSONObject().put("first_payment", payment(request)));
    }

    private Resp updatePaymentRequest(Req r) throws JSONException {
        JSONObject request = mPaymentRequests.get(r.group(2));
        if (request == null) {
            return notFound();
        }
        Resp refused = checkPin(r, 401);
        if (refused != null) {
            return refused;
        }
        JSONObject body = r.json();
        for (String key : keys(body)) {
            if (!key.equals("uuid") && !key.equals("user_uuid")) {
                request.put(key, body.get(key));
            }
        }
        return Resp.ok(new JSONObject().put("first_payment", payment(request)));
    }

    /** Linked-account settlement: a transfer started on a business day leaves and lands a day apart. */
    private JSONObject settlementAdvice() throws JSONException {
        JSONArray inbound = new JSONArray();
        JSONArray outbound = new JSONArray();
        LocalDate day = LocalDate.now(NEW_YORK);
        for (int i = 0; i < 30; i++) {
            day = addBusinessDays(day, 1);
            long initiate = day.atStartOfDay(NEW_YORK).toInstant().toEpochMilli();
            long next = addBusinessDays(day, 1).atStartOfDay(NEW_YORK).toInstant().toEpochMilli();
            long after = addBusinessDays(day, 2).atStartOfDay(NEW_YORK).toInstant().toEpochMilli();
            inbound.put(new JSONObject().put("initiate_on", initiate).put("withdrawal", next).put("deposit", after));
            outbound.put(new JSONObject().put("initiate_on", initiate).put("withdrawal", initiate).put("deposit", next));
        }
        return new JSONObject().put("valid_until", System.currentTimeMillis() + DAY).put("inbound", inbound).put("outbound", outbound);
    }

    /** A new link waits for the two micro-deposits sent to it. */
    private Resp linkAccount(Req r) throws JSONException {
        JSONObject body = r.json();
        for (JSONObject account : mLinkedAccounts.values()) {
            if (account.getString("routing_number").equals(body.optString("routing_number"))
                    && account.getString("account_number").equals(body.optString("account_number"))) {
                return Resp.error(409, "Already linked");
            }
        }
        if (!body.optString("routing_number").matches("\\d{9}") || body.optString("account_number").isEmpty()) {
            return Resp.error(400, "Check the routing and account numbers");
        }
        long now = System.currentTimeMillis();
        JSONObject account = new JSONObject().put("id", newId("la")).put("user_id", r.session.userId)
                .put("name", body.optString("name")).put("institution", "Bank " + body.getString("routing_number").substring(0, 4))
                .put("routing_number", body.getString("routing_number")).put("account_number", body.getString("account_number"))
                .put("account_type", body.optString("account_type", "CHECKING")).put("status", "PROCESSING")
                .put("date_created", now).put("date_modified", now).put("transfers", new JSONArray());
        mLinkedAccounts.put(account.getString("id"), account);
        mMicroDeposits.put(account.getString("id"), new long[] {(1 + mRandom.nextInt(99)) * RAW_PER_CENT, (1 + mRandom.nextInt(99)) * RAW_PER_CENT});
        return Resp.ok(account);
    }

    private JSONObject linkedTransfer(String accountId, String transferId) throws JSONException {
        JSONObject account = mLinkedAccounts.get(accountId);
        if (account != null) {
            for (Object o : items(account.getJSONArray("transfers"))) {
                if (((JSONObject) o).getString("id").equals(transferId)) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }

    /** A negative amount brings money in from the linked account; a positive one sends it out. */
    private Resp createLinkedTransfer(Req r) throws JSONException {
        JSONObject account = mLinkedAccounts.get(r.group(2));
        if (account == null) {
            return notFound();
        }
        if (!"CONFIRMED".equals(account.getString("status"))) {
            return Resp.error(400, "The account is not verified yet");
        }
        JSONObject body = r.json();
        long amount = body.getLong("amount");
        if (amount == 0 || (amount > 0 && amount > balances().getLong("safe_to_spend"))) {
            return Resp.error(400, "That amount can't be moved");
        }
        return Resp.ok(addLinkedTransfer(account, amount, body.optLong("initiate_on", System.currentTimeMillis())));
    }

    /** Schedules a transfer to (positive) or from (negative) a linked account, as the app asks the bank to. */
    public JSONObject addLinkedTransfer(String accountId, long amount, long initiateOn) throws JSONException {
        return addLinkedTransfer(mLinkedAccounts.get(accountId), amount, initiateOn);
    }

    private JSONObject addLinkedTransfer(JSONObject account, long amount, long initiateOn) throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject transfer = new JSONObject().put("id", newId("lt")).put("user_id", user()).put("account_id", account.getString("id"))
                .put("date_created", now).put("date_modified", now).put("status", "PENDING").put("amount", amount)
                .put("initiate_on", initiateOn).put("display", new JSONObject().put("date", initiateOn)
                        .put("title", (amount < 0 ? "From " : "To ") + account.getString("name"))
                        .put("description", "Scheduled transfer").put("visible", true));
        account.getJSONArray("transfers").put(transfer);
        return transfer;
    }

    private JSONObject addMessage(JSONObject chat, String from, String body, long at) throws JSONException {
        JSONObject message = new JSONObject().put("uuid", newId("msg")).put("chat_uuid", chat.getString("uuid")).put("body", body)
                .put("created_at", at).put("updated_at", at).put("read", from == null);
        if (from != null) {
            message.put("from", from);
        }
        chat.getJSONArray("messages").put(message);
        chat.put("updated_at", at);
        return message;
    }

    private void agentReply(JSONObject chat) throws JSONException {
        JSONArray replies = mSeed.getJSONArray("agent_replies");
        addMessage(chat, "Support", replies.getString(chat.getJSONArray("messages").length() % replies.length()),
                System.currentTimeMillis() + 1);
    }

    private static JSONObject keyword(JSONArray k) throws JSONException {
        return new JSONObject().put("id", k.getInt(0)).put("name", k.getString(1));
    }

    private Resp searchHelp(Req r) throws JSONException {
        Set<Integer> wanted = new HashSet<>();
        for (String id : r.query.getOrDefault("keyword_ids", "").split(",")) {
            if (!id.trim().isEmpty()) {
                wanted.add(Integer.parseInt(id.trim()));
            }
        }
        Map<Integer, JSONObject> keywords = new HashMap<>();
        for (Object k : items(mSeed.getJSONArray("help_keywords"))) {
            keywords.put(((JSONArray) k).getInt(0), keyword((JSONArray) k));
        }
        JSONArray found = new JSONArray();
        for (Object o : items(mSeed.getJSONArray("help_articles"))) {
            JSONArray article = (JSONArray) o;
            JSONArray articleKeywords = new JSONArray();
            boolean match = false;
            for (Object id : items(article.getJSONArray(3))) {
                match |= wanted.contains((Integer) id);
                articleKeywords.put(keywords.get((Integer) id));
            }
            if (match) {
                found.put(new JSONObject().put("id", article.getInt(0)).put("name", article.getString(1))
                        .put("subtitle", article.getString(2)).put("url", mBaseUri + "/help/articles/" + article.getInt(0))
                        .put("keywords", articleKeywords));
            }
        }
        return Resp.ok(found);
    }

    private static JSONObject atm(JSONArray atm) throws JSONException {
        return new JSONObject().put("name", atm.getString(0)).put("address", atm.getString(1))
                .put("latitude", atm.getDouble(2)).put("longitude", atm.getDouble(3));
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) throws JSONException {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
