/*
 * Hosts the main screen: a navigation drawer plus one content fragment at a time, chosen by drawer
 * clicks, link URIs, back presses and card events. A drawer click does not swap content at once.
 * It records a pending fragment class or Runnable and detaches the current fragment, and the swap
 * or action happens in onDrawerClosed. Fragments are tagged by class name and kept in the fragment
 * manager, so returning to one reattaches it. Active and pending class names and the checked
 * drawer item are saved across recreation, and bus events received while resumed update the
 * drawer.
 */
package com.drabelor.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drabelor.R;
import com.drabelor.app.SignOutDialogFragment;
import com.drabelor.data.SFCard;
import com.drabelor.data.SFUser;
import com.drabelor.event.BusProvider;
import com.drabelor.event.CardEvents;
import com.drabelor.event.FragmentItemClicked;
import com.drabelor.event.SupportEvents;
import com.drabelor.event.UserEvents;
import com.drabelor.service.CardManagerIntentService;
import com.drabelor.service.DepositManagerIntentService;
import com.drabelor.service.GoalsManagerIntentService;
import com.drabelor.service.InstantTransferManagerIntentService;
import com.drabelor.service.LinkedAccountManagerIntentService;
import com.drabelor.service.PaymentManagerIntentService;
import com.drabelor.service.StaticNotificationManagerIntentService;
import com.drabelor.service.SupportManagerIntentService;
import com.drabelor.service.UserManagerIntentService;
import com.drabelor.session.Session;
import com.drabelor.session.SessionDispatcher;
import com.drabelor.session.SessionManager;
import com.drabelor.ui.card.ActivateCardWizardActivity;
import com.drabelor.ui.card.ManageCardFragment;
import com.drabelor.ui.card.UnactivatedCardFragment;
import com.drabelor.ui.goals.GoalsListFragment;
import com.drabelor.ui.support.SupportConversationListFragment;
import com.drabelor.ui.transaction.TransactionListFragment;
import com.drabelor.util.CompatibilityUtils;
import com.drabelor.util.SFDateUtils;
import com.drabelor.util.SFLog;
import com.drabelor.util.SharingUtils;
import com.drabelor.widget.DrawerListAdapter;
import com.drabelor.widget.DrawerListFaceHeaderView;
import com.drabelor.widget.DrawerListFragment;
import com.drabelor.widget.DrawerListItem;
import com.drabelor.widget.Zapper;
import com.squareup.otto.Subscribe;

import java.util.Map;

public class MainActivity extends SecureBaseFragmentActivity {
    /**
     * Incoming URIs are rewritten to this authority before matching, so only the path decides the
     * match; see startFragment(Uri).
     */
    private static final String AUTHORITY = "bank-app.example";
    /**
     * Match codes returned by sUriMatcher. Both the payments and contacts paths map to PAYMENTS,
     * so either link opens the same screen.
     */
    private static final int ACTIVITY = 1;
    private static final int GOALS = 2;
    private static final int SUPPORT = 3;
    private static final int PAYMENTS = 4;
    private static final int MANAGE_CARD = 5;
    private static final int ACCOUNT = 6;

    /**
     * Tag under which the sign-out confirmation dialog is shown in the support fragment manager.
     */
    private static final String SIGN_OUT_DIALOG_TAG = "SIGN_OUT_DIALOG";

    /**
     * Request code for the card activation wizard, checked in onActivityResult. It is a different
     * namespace from the URI match code ACTIVITY even though both are 1.
     */
    public static final int ACTIVATE_CARD = 1;

    /**
     * Kept in this activity's private preferences; once true, onResume no longer opens the drawer
     * on its own.
     */
    private static final String PREF_DRAWER_PRESENTED = "com.drabelor.preference.DRAWER_PRESENTED";

    /**
     * Bundle keys for the navigation state that onSaveInstanceState writes and onCreate reads
     * back.
     */
    private static final String PARAM_ACTIVE_FRAGMENT_CLASS_NAME = "com.drabelor.ACTIVE_FRAGMENT_CLASS_NAME";
    private static final String PARAM_PENDING_FRAGMENT_CLASS_NAME = "com.drabelor.PENDING_FRAGMENT_CLASS_NAME";
    private static final String PARAM_PENDING_FRAGMENT_ARGS = "com.drabelor.PENDING_FRAGMENT_ARGS";
    private static final String PARAM_SELECTED_DRAWER_ITEM_ID = "com.drabelor.SELECTED_DRAWER_ITEM_ID";

    /**
     * Built once in the static block and shared by every instance; after that it is only read.
     */
    private static UriMatcher sUriMatcher;

    /**
     * Filled by onUserAvailable and null until the first user event; while it is null the referral
     * drawer item does nothing.
     */
    private SFUser mUser;

    /**
     * Latest cards from the CardsAvailable event, read when the user picks activate now on the
     * reminder screen.
     */
    private Map<String, SFCard> mCards;

    private DrawerListFaceHeaderView mDrawerHeader;

    private DrawerLayout mDrawerLayout;
    private DrawerLayout.DrawerListener mDrawerListener;
    private ListView mDrawerList;
    private DrawerListAdapter mDrawerListAdapter;
    /**
     * Id, not position, of the checked drawer item. It is saved across recreation and re-applied
     * by the items that open no screen of their own.
     */
    private int mSelectedDrawerItemId;
    /**
     * Set by the slide listener and by onResume and onPostCreate; onPrepareOptionsMenu reads it to
     * hide the fragment menu group.
     */
    private boolean mIsDrawerOpen = false;

    /**
     * Class name of the fragment currently attached, which is also its fragment manager tag; null
     * before the first fragment starts.
     */
    private String mActiveFragmentClassName;
    /**
     * Fragment chosen from the drawer but not yet started. It starts when the drawer closes, and
     * startFragment then clears both pending fields.
     */
    private String mPendingFragmentClassName;
    private Bundle mPendingFragmentArgs;

    /**
     * Action chosen from the drawer that runs after the drawer has closed; onDrawerClosed runs it
     * in preference to a pending fragment.
     */
    private Runnable mPendingRunnable;

    private Zapper mZapper;

    /**
     * Dispatches on the clicked row's view id, not its position, so each drawer row must report
     * its drawer item id as its view id. The header, dividers and spaces match no case and are
     * ignored.
     */
    private final AdapterView.OnItemClickListener mOnDrawerItemClickListener =
        new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (view.getId()) {
                    case R.id.drawer_item_activity:
                        onActivityItemClicked();
                        break;

                    case R.id.drawer_item_goals:
                        onGoalsItemClicked();
                        break;

                    case R.id.drawer_item_support:
                        onSupportItemClicked();
                        break;

                    case R.id.drawer_item_payments:
                        onMoveMoneyItemClicked();
                        break;

                    case R.id.drawer_item_manage_card:
                        onManageCardItemClicked();
                        break;

                    case R.id.drawer_item_manage_account:
                        onManageAccountItemClicked();
                        break;

                    case R.id.drawer_item_atm_finder:
                        onAtmFinderItemClicked();
                        break;

                    case R.id.drawer_item_referrals:
                        onReferralItemClicked();
                        break;

                    case R.id.drawer_item_settings:
                        onSettingsItemClicked();
                        break;

                    case R.id.drawer_item_sign_out:
                        onSignOutItemClicked();
                        break;
                }
            }
        };

    /**
     * Runs only after the drawer closes, and onReferralItemClicked schedules it only when mUser is
     * set.
     */
    private final Runnable mReferralRunnable = new Runnable() {
        @Override
        public void run() {
            SharingUtils.shareInviteLink(MainActivity.this, mUser);
        }
    };

    /**
     * Deferred like the other drawer actions so the settings screen opens only after the drawer
     * has finished closing.
     */
    private final Runnable mSettingsRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }
    };
    /**
     * Asks for confirmation instead of signing out directly; the dialog is shown under
     * SIGN_OUT_DIALOG_TAG.
     */
    private final Runnable mSignOutRunnable = new Runnable() {
        @Override
        public void run() {
            DialogFragment dialog = SignOutDialogFragment.newInstance(R.string.confirm_sign_out);
            dialog.show(getSupportFragmentManager(), SIGN_OUT_DIALOG_TAG);
        }
    };

    static {
        //Create and initialize URI matcher
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Paths match exactly, with no wildcards. For example, /account/card_admin yields
        // MANAGE_CARD, while /account alone yields NO_MATCH.
        sUriMatcher.addURI(AUTHORITY, "transactions", ACTIVITY);
        sUriMatcher.addURI(AUTHORITY, "goals", GOALS);
        sUriMatcher.addURI(AUTHORITY, "support", SUPPORT);
        sUriMatcher.addURI(AUTHORITY, "payments", PAYMENTS);
        sUriMatcher.addURI(AUTHORITY, "contacts", PAYMENTS);
        sUriMatcher.addURI(AUTHORITY, "account/card_admin", MANAGE_CARD);
        sUriMatcher.addURI(AUTHORITY, "account/account_numbers", ACCOUNT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Let the session dispatcher redirect elsewhere if needed.
        Session session = SessionManager.getSession(this);
        // With no session no dispatch is attempted, and the main screen is built as usual.
        if (session != null) {
            SessionDispatcher dispatcher = new SessionDispatcher(this, session);
            if (dispatcher.dispatch()) {
                finish();
            }
        }
        setContentView(R.layout.main);

        // Set up the standard Toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Made the support action bar so that a click on the navigation icon reaches
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);

        // Turn the standard "back" button into an "open drawer" button.
        toolbar.setNavigationIcon(R.drawable.ic_menu_drawer);
        toolbar.setNavigationContentDescription(R.string.drawer_open);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.dark_overlay));

        mDrawerListener = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // An offset of exactly 0 means fully closed, which runs any pending action or
                // fragment. The first non-zero offset while closed marks the drawer open, so
                // opening is detected as soon as sliding starts, not when it ends.
                if (slideOffset == 0f) {
                    MainActivity.this.onDrawerClosed();
                } else if (!mIsDrawerOpen) {
                    MainActivity.this.onDrawerOpened();
                }
            }
        };
        // This is the only drawer listener set here, so all open and close bookkeeping goes
        // through onDrawerSlide.
        mDrawerLayout.setDrawerListener(mDrawerListener);

        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        DrawerLayout.LayoutParams layoutParams =
            (DrawerLayout.LayoutParams) mDrawerList.getLayoutParams();
        // The width is computed at runtime so that a strip of content stays visible beside the
        // drawer; see calculateDrawerWidth.
        layoutParams.width = calculateDrawerWidth();
        mDrawerList.setLayoutParams(layoutParams);

        mDrawerListAdapter = (DrawerListAdapter) mDrawerList.getAdapter();
        // The adapter, header and items are built only when the list has no adapter yet, and
        // mDrawerHeader is assigned in that same step.
        if (mDrawerListAdapter == null) {
            mDrawerListAdapter = new DrawerListAdapter(this);
            populateDrawerList();
            mDrawerList.setAdapter(mDrawerListAdapter);
        }
        // The click listener is attached whether the adapter was new or already present.
        mDrawerList.setOnItemClickListener(mOnDrawerItemClickListener);

        // Shows the success message after a card activation in onActivityResult.
        mZapper = new Zapper.Builder(this, R.layout.zap_success).build();

        if (savedInstanceState == null) {
            // First time app has been launched.
            Uri activityInfoUri = getIntent().getData();
            // A launch intent carrying a data URI opens the matching screen; without one, the
            // transaction list is the default.
            if (activityInfoUri == null) {
                startFragment(TransactionListFragment.class);
                setSelectedDrawerItem(R.id.drawer_item_activity);
            } else {
                startFragment(activityInfoUri);
            }
        } else {
            // We've restored state to the activity.
            mActiveFragmentClassName =
                savedInstanceState.getString(PARAM_ACTIVE_FRAGMENT_CLASS_NAME);
            mPendingFragmentClassName =
                savedInstanceState.getString(PARAM_PENDING_FRAGMENT_CLASS_NAME);
            // Only names and args are restored here. The fragment instances come back through the
            // fragment manager under their class-name tags, which lets startFragment find and
            // reattach them. A fragment still pending at recreation is started at once rather than
            // waiting for a drawer close; with no pending class, the call only refreshes the
            // active fragment's title.
            mPendingFragmentArgs = savedInstanceState.getBundle(PARAM_PENDING_FRAGMENT_ARGS);

            mSelectedDrawerItemId = savedInstanceState.getInt(PARAM_SELECTED_DRAWER_ITEM_ID);

            // Start any Fragment that was still pending and restore the drawer selection.
            startFragment(mPendingFragmentClassName, mPendingFragmentArgs);
            // Re-applies the saved selection to the freshly built drawer list.
            setSelectedDrawerItem(mSelectedDrawerItemId);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync our drawer state if the drawer was restored in the open state.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            // Makes the open flag match a drawer restored in the open state, so the fragment menu
            // group stays hidden.
            onDrawerOpened();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Store the intent so that future calls to getIntent return the most recent one
        setIntent(intent);
        // An intent without data leaves the current screen unchanged.
        Uri activityInfoUri = intent.getData();
        if (activityInfoUri != null) {
            startFragment(activityInfoUri);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so bus events reach only the
        // visible activity and each register is paired with one unregister.
        BusProvider.getInstance().register(this);

        // Open the drawer the first time it is presented.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (!preferences.getBoolean(PREF_DRAWER_PRESENTED, false)) {
            // Happens once per set of these preferences: the flag is written just after, so later
            // resumes skip this block.
            mDrawerLayout.openDrawer(Gravity.START);
            onDrawerOpened();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(PREF_DRAWER_PRESENTED, true);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // true, so a quick second resume still sees it.
            editor.apply();
        }
    }

    @Override
    protected void onSessionReady(Session session) {
        super.onSessionReady(session);

        // Each ready session triggers a full data refresh through the manager services.
        refresh(session);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror the register in onResume, because Otto rejects unregistering an object that
        // is not registered.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save out Fragment and drawer states
        outState.putString(PARAM_ACTIVE_FRAGMENT_CLASS_NAME, mActiveFragmentClassName);
        outState.putString(PARAM_PENDING_FRAGMENT_CLASS_NAME, mPendingFragmentClassName);
        // The pending args are saved with the class name, so a fragment chosen just before
        // recreation starts with the same arguments.
        outState.putBundle(PARAM_PENDING_FRAGMENT_ARGS, mPendingFragmentArgs);

        outState.putInt(PARAM_SELECTED_DRAWER_ITEM_ID, mSelectedDrawerItemId);
    }

    @Override
    public void onBackPressed() {
        // If the drawer is open, close it
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            // Back presses work in steps. An open drawer closes first. Any screen other than the
            // transaction list then returns to it. Only from the transaction list does the default
            // behaviour run and finish the activity.
            mDrawerLayout.closeDrawer(Gravity.START);
            // Start the Activity Stream if it's not already running
        } else if (!TransactionListFragment.class.getName().equals(mActiveFragmentClassName)) {
            startFragment(TransactionListFragment.class);
            setSelectedDrawerItem(R.id.drawer_item_activity);
            // Otherwise, exit the application
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Items in fragment_group are hidden while the drawer is open, so fragment actions do not
        // show over the drawer.
        menu.setGroupVisible(R.id.fragment_group, !mIsDrawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // onCreate set the drawer icon as the navigation icon, so home toggles the drawer
            // instead of navigating up.
            case android.R.id.home:
                toggleNavigationDrawer();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // Returning false for other items lets the support library pass them on to the fragments
        // that added them.
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVATE_CARD:
                if (resultCode == RESULT_OK) {
                    // Only the reminder screen is replaced. If activation began from another
                    // screen, that screen stays, and the success message shows in either case.
                    if (UnactivatedCardFragment.class.getName().equals(mActiveFragmentClassName)) {
                        // Go to the Activity fragment once a card has been activated.
                        startFragment(TransactionListFragment.class);
                    }
                    mZapper.zap(R.string.card_success_message);
                }
                break;

            default:
                // Other request codes go to the superclass, which in the support library routes
                // results on to fragments that started them.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Subscribe
    public void onUserAvailable(UserEvents.UserAvailableEvent event) {
        mUser = event.getUser();
        // mDrawerHeader is created in populateDrawerList during onCreate, so it exists before
        // onResume registers for events.
        mDrawerHeader.setUser(mUser);
    }

    @Subscribe
    public void onSupportConversationCountsAvailable(SupportEvents.ConversationListAvailableEvent
                                                         event) {
        // Shows the unread conversation count on the support row; setDrawerItemCount logs a
        // warning if the row is missing.
        setDrawerItemCount(R.id.drawer_item_support, event.getUnreadCount());
    }

    @Subscribe
    public void onFaceUpdateCompleted(UserEvents.FaceUpdateCompleted event) {
        // Re-renders the header for the last user delivered by onUserAvailable, passing the extra
        // true flag after a face update.
        mDrawerHeader.setUser(mUser, true);
    }

    @Subscribe
    public void onCardsAvailable(CardEvents.CardsAvailable event) {
        mCards = event.getCards();

        // The same row switches between manage and activate wording; its id and click handler do
        // not change.
        if (hasActivatedCard(mCards)) {
            setDrawerItemTitle(R.id.drawer_item_manage_card,
                getResources().getString(R.string.drawer_manage_card));
        } else {
            setDrawerItemTitle(R.id.drawer_item_manage_card,
                getResources().getString(R.string.drawer_activate_card));
        }

        // The reminder replaces only the transaction list, and does so at once rather than after a
        // drawer close. The drawer selection stays on the activity item.
        if (TransactionListFragment.class.getName().equals(mActiveFragmentClassName) &&
            shouldShowCardActivationReminder(mCards)) {
            startFragment(UnactivatedCardFragment.class);
        }
    }

    @Subscribe
    public void onFragmentItemClicked(FragmentItemClicked event) {
        switch (event.getItemId()) {
            // Postponing stores the current time as the last reminder time, which
            // shouldShowCardActivationReminder uses to suppress the reminder for four hours. The
            // screen then returns to the transaction list.
            case R.id.card_postpone:
                Session session = SessionManager.getSession(this);
                if (session != null) {
                    session.getSessionPreferences()
                        .setLastCardActivationReminderTimestamp(System.currentTimeMillis());
                }
                startFragment(TransactionListFragment.class);
                setSelectedDrawerItem(R.id.drawer_item_activity);
                break;

            case R.id.card_activate_now:
                SFCard orderedCard = null;
                // Takes the first ORDERED card in the map's iteration order. If no card is
                // ORDERED, orderedCard stays null and is passed as is.
                for (SFCard card : mCards.values()) {
                    if (SFCard.CardStatus.ORDERED.equals(card.getCardStatus())) {
                        orderedCard = card;
                        break;
                    }
                }
                Intent intent = new Intent(this, ActivateCardWizardActivity.class);
                intent.putExtra("card", orderedCard);
                // The result comes back to onActivityResult under ACTIVATE_CARD.
                startActivityForResult(intent, ACTIVATE_CARD);
                break;
        }
    }

    /**
     * Ask each of the manager intent services to fetch the newest data.
     */
    public void refresh(Session session) {
        // With no session nothing is requested. Otherwise each request is a separate startService
        // call with its own action, and nothing here waits for any result.
        if (session != null) {
            Intent intent =
                new Intent(this, StaticNotificationManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_NOTIFICATIONS");
            startService(intent);

            intent =
                new Intent(this, UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_ALLOWED_FEATURES");
            startService(intent);

            intent =
                new Intent(this, UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_USER");
            startService(intent);

            intent =
                new Intent(this, UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_BANK_ACCOUNTS");
            startService(intent);

            intent =
                new Intent(this, UserManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_BALANCES");
            startService(intent);

            intent =
                new Intent(this, CardManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_CARDS");
            startService(intent);

            intent =
                new Intent(this, GoalsManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_ALLOWED_GOALS");
            startService(intent);

            intent =
                new Intent(this, LinkedAccountManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_LINKED_ACCOUNTS");
            startService(intent);

            intent =
                new Intent(this, PaymentManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_NEXT_PAYMENTS");
            startService(intent);

            intent =
                new Intent(this, SupportManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_SUPPORT_CONVERSATIONS");
            startService(intent);

            intent =
                new Intent(this, PaymentManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_PAYMENT_SCHEDULES");
            startService(intent);

            intent =
                new Intent(this, DepositManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_COUNTS");
            startService(intent);

            intent =
                new Intent(this, DepositManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_DAILY_VELOCITY");
            startService(intent);

            intent =
                new Intent(this, DepositManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_MATURITY");
            startService(intent);

            intent =
                new Intent(this, InstantTransferManagerIntentService.class);
            intent.setAction("com.drabelor.action.GET_REMAINING_LIMITS");
            startService(intent);
        }
    }

    private void populateDrawerList() {
        // The header shows the user and is kept in mDrawerHeader so later bus events can update
        // it.
        mDrawerHeader = new DrawerListFaceHeaderView(this);
        mDrawerHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            AbsListView.LayoutParams.WRAP_CONTENT));
        mDrawerListAdapter.addView(mDrawerHeader, false);

        // Layout order is the header, then three item groups (activity to payments, card to ATM
        // finder, invite to sign out). Each group is set off by space, divider and space runs, and
        // a trailing space ends the list.
        mDrawerListAdapter.addDivider(mDrawerList);
        mDrawerListAdapter.addSpace(mDrawerList);

        // The click listener switches on these ids, and getItemById and getItemPosition look rows
        // up by them.
        mDrawerListAdapter.addItem(new DrawerListItem(this, R.id.drawer_item_activity,
            R.drawable.ic_drawer_activity, R.string.drawer_activity));
        mDrawerListAdapter.addItem(new DrawerListItem(this, R.id.drawer_item_goals,
            R.drawable.ic_drawer_goals, R.string.drawer_goals));
        mDrawerListAdapter.addItem(new DrawerListItem(this, R.id.drawer_item_support,
            R.drawable.ic_drawer_support, R.string.drawer_support));
        mDrawerListAdapter.addItem(new DrawerListItem(this, R.id.drawer_item_payments,
            R.drawable.ic_drawer_payments, R.string.drawer_payments));

        mDrawerListAdapter.addSpace(mDrawerList);
        mDrawerListAdapter.addDivider(mDrawerList);
        mDrawerListAdapter.addSpace(mDrawerList);

        // onCardsAvailable later swaps this row's title between manage and activate wording.
        mDrawerListAdapter.addItem(new DrawerListItem(this, R.id.drawer_item_manage_card,
            R.drawable.ic_drawer_card, R.string.drawer_manage_card));
        mDrawerListAdapter.addItem(new DrawerListItem(this, R.id.drawer_item_manage_account,
            R.drawable.ic_drawer_account, R.string.drawer_manage_account));
        mDrawerListAdapter.addItem(new DrawerListItem(this, R.id.drawer_item_atm_finder,
            R.drawable.ic_drawer_atm, R.string.drawer_atm_finder));

        mDrawerListAdapter.addSpace(mDrawerList);
        mDrawerListAdapter.addDivider(mDrawerList);
        mDrawerListAdapter.addSpace(mDrawerList);

        mDrawerListAdapter.addItem(new DrawerListItem(this, R.id.drawer_item_referrals,
            R.drawable.ic_drawer_referrals, R.string.drawer_invite));
        mDrawerListAdapter.addItem(new DrawerListItem(this, R.id.drawer_item_settings,
            R.drawable.ic_drawer_settings, R.string.drawer_settings));
        mDrawerListAdapter.addItem(new DrawerListItem(this, R.id.drawer_item_sign_out,
            R.drawable.ic_drawer_sign_out, R.string.drawer_sign_out));

        mDrawerListAdapter.addSpace(mDrawerList);
    }

    private void setDrawerItemCount(int resId, int count) {
        // Does nothing if the adapter has not been created yet; a missing row only logs a warning.
        if (mDrawerListAdapter != null) {
            DrawerListItem item = mDrawerListAdapter.getItemById(resId);
            if (item != null) {
                item.setCount(count);
            } else {
                SFLog.w("Failed to set drawer item count!");
            }
        }
    }

    /**
     * Same lookup as setDrawerItemCount, but it changes the title instead of the count.
     */
    private void setDrawerItemTitle(int resId, String title) {
        if (mDrawerListAdapter != null) {
            DrawerListItem item = mDrawerListAdapter.getItemById(resId);
            if (item != null) {
                item.setTitle(title);
            } else {
                SFLog.w("Failed to set drawer item title!");
            }
        }
    }

    private void closeNavigationDrawer() {
        mDrawerLayout.closeDrawer(Gravity.START);
    }

    private void openNavigationDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

    private void toggleNavigationDrawer() {
        // Checks the layout's actual state rather than mIsDrawerOpen.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            closeNavigationDrawer();
        } else {
            openNavigationDrawer();
        }
    }

    private int calculateDrawerWidth() {
        // Screen width and action bar height from CompatibilityUtils are both treated as dp and
        // converted to pixels with these metrics.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // Determine the maximum width defined in dimens.xml.
        float maxWidth = getResources().getDimension(R.dimen.drawer_max_width);

        // Leave a gap as wide as the action bar is high beside the drawer,
        // but never exceed the maximum width.
        float screenWidth =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                CompatibilityUtils.getScreenWidth(this), displayMetrics);
        float actionBarHeight =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                CompatibilityUtils.getActionBarHeight(this), displayMetrics);
        // For example, a 360 dp screen with a 56 dp action bar at density 2 gives 720 − 112 = 608
        // px. That value is then capped by drawer_max_width, which getDimension already returns in
        // pixels.
        float drawerWidth = Math.min(screenWidth - actionBarHeight, maxWidth);

        // Rounded because layout params take whole pixels.
        return Math.round(drawerWidth);
    }

    private void setSelectedDrawerItem(int drawerItemId) {
        // Checks the row at the position looked up from its id, and stores the id so that
        // onSaveInstanceState can keep it.
        mDrawerList.setItemChecked(mDrawerListAdapter.getItemPosition(drawerItemId), true);
        mSelectedDrawerItemId = drawerItemId;
    }

    /**
     * Starts the named fragment now. Fragments are looked up and added under a tag equal to their
     * class name, so through this method each class gets one instance, reused on later starts. A
     * null or empty name, or the active class itself, adds nothing and only refreshes the active
     * fragment's title.
     */
    private void startFragment(@NonNull String className, @Nullable Bundle args) {
        // Retrieve the previous Fragment that was active
        Fragment activeFragment =
            getSupportFragmentManager().findFragmentByTag(mActiveFragmentClassName);

        // If there's a Fragment to start and it isn't the active Fragment,
        // detach the active Fragment.
        if (!TextUtils.isEmpty(className) && !className.equals(mActiveFragmentClassName)) {
            FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
            txn.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            if (activeFragment != null) {
                // Detaching keeps the old fragment in the manager and destroys only its view, so
                // returning to it later is a reattach.
                txn.detach(activeFragment);
            }
            // Attempt to get the Fragment that we want to launch.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(className);

            // If the Fragment that we want to load doesn't exist yet,
            // create it and add it to the transaction.
            if (fragment == null) {
                // args are used only when a new instance is created; a reattached fragment keeps
                // the arguments it was first given.
                fragment = Fragment.instantiate(this, className, args);
                txn.add(R.id.content_frame, fragment, className);
                // Otherwise, if it's already been created, just reattach it.
            } else {
                txn.attach(fragment);
            }
            // This commit does not throw after onSaveInstanceState, but a change committed then
            // can be lost if the activity is recreated.
            txn.commitAllowingStateLoss();

            // Set the title of the Activity according to the title of the Fragment.
            if (fragment instanceof DrawerListFragment) {
                // Only DrawerListFragment subclasses supply a title; with any other fragment the
                // current title stays.
                setTitle(((DrawerListFragment) fragment).getTitle(this));
            }

            // Remove the pending state (since we've now started it)
            // and set the class name of the active Fragment
            mPendingFragmentClassName = null;
            // Clearing the pending state here means a later drawer close will not restart this
            // fragment.
            mPendingFragmentArgs = null;
            mActiveFragmentClassName = className;

            // Otherwise no new Fragment needs to be started; just refresh the title
            // of the active one.
        } else if (activeFragment != null) {
            // Set the title of the Activity according to the title of the Fragment.
            if (activeFragment instanceof DrawerListFragment) {
                setTitle(((DrawerListFragment) activeFragment).getTitle(this));
            }
        }
    }

    private void startFragment(@NonNull String className) {
        startFragment(className, null);
    }

    /**
     * The class-based overloads pass the class name, which doubles as the fragment tag.
     */
    private void startFragment(@NonNull Class<? extends Fragment> clz, @Nullable Bundle args) {
        startFragment(clz.getName(), args);
    }

    private void startFragment(@NonNull Class<? extends Fragment> clz) {
        startFragment(clz.getName(), null);
    }

    /**
     * Opens the screen for a link's path and checks the matching drawer item. An unknown path
     * leaves the current screen as it is and only logs a warning.
     */
    private void startFragment(@NonNull Uri data) {
        // Links carry the host of whatever built them (widgets, pushes, shortcuts, support), so
        // only their path is matched.
        int match = sUriMatcher.match(data.buildUpon().authority(AUTHORITY).build());
        switch (match) {
            case ACTIVITY:
                startFragment(TransactionListFragment.class);
                setSelectedDrawerItem(R.id.drawer_item_activity);
                break;
            case GOALS:
                startFragment(GoalsListFragment.class);
                setSelectedDrawerItem(R.id.drawer_item_goals);
                break;
            case SUPPORT:
                startFragment(SupportConversationListFragment.class);
                setSelectedDrawerItem(R.id.drawer_item_support);
                break;
            case PAYMENTS:
                startFragment(MoveMoneyFragment.class);
                setSelectedDrawerItem(R.id.drawer_item_payments);
                break;
            case MANAGE_CARD:
                startFragment(ManageCardFragment.class);
                setSelectedDrawerItem(R.id.drawer_item_manage_card);
                break;
            case ACCOUNT:
                startFragment(ManageAccountFragment.class);
                setSelectedDrawerItem(R.id.drawer_item_manage_account);
                break;
            default:
                // Log a warning
                SFLog.w(String.format("Found no match for Uri: %s", data));
        }
    }

    /**
     * Records the fragment to start when the drawer closes and detaches the active one at once;
     * nothing is added here. Asking again for the pending or active class does nothing, so
     * repeated clicks keep the first args.
     */
    private void startFragmentDelayed(@NonNull String className, @Nullable Bundle args) {
        // Only set this class as a pending class when:
        //
        // 1) we're not already trying to start it
        // 2) we're not already using it.
        if (!TextUtils.isEmpty(className) && !className.equals(mPendingFragmentClassName) &&
            !className.equals(mActiveFragmentClassName)) {

            // Set the Fragment we're trying to start.
            mPendingFragmentClassName = className;
            mPendingFragmentArgs = args;

            Fragment activeFragment =
                getSupportFragmentManager().findFragmentByTag(mActiveFragmentClassName);
            if (activeFragment != null) {
                // Preemptively detach the Fragment that's currently active so
                // we don't end up with two Fragments doing work on the background,
                // but don't actually start a new Fragment until later on.
                FragmentTransaction txn = getSupportFragmentManager().beginTransaction();
                txn.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                txn.detach(activeFragment);
                txn.commitAllowingStateLoss();
            }
        }
    }

    private void startFragmentDelayed(@NonNull String className) {
        startFragmentDelayed(className, null);
    }

    private void startFragmentDelayed(@NonNull Class<? extends Fragment> clz, @Nullable Bundle args) {
        startFragmentDelayed(clz.getName(), args);
    }

    private void startFragmentDelayed(@NonNull Class<? extends Fragment> clz) {
        startFragmentDelayed(clz.getName(), null);
    }

    /**
     * Replaces any earlier pending action, so only the last one chosen before the drawer closes
     * runs.
     */
    private void startRunnableDelayed(Runnable runnable) {
        mPendingRunnable = runnable;
    }

    private void onDrawerOpened() {
        mIsDrawerOpen = true;
    }

    /**
     * Once the pending fields are cleared, a further close reaches startFragment with a null name
     * and only refreshes the active fragment's title.
     */
    private void onDrawerClosed() {
        mIsDrawerOpen = false;

        // If we have a pending Runnable to start, launch it now.
        if (mPendingRunnable != null) {
            // Cleared after running so the action runs once. A fragment left pending from earlier
            // stays pending until the next close.
            mPendingRunnable.run();
            mPendingRunnable = null;
            // Otherwise, try to start the next pending Fragment.
        } else {
            startFragment(mPendingFragmentClassName, mPendingFragmentArgs);
        }
    }

    /**
     * Each fragment item follows the same order: record the pending fragment, move the highlight,
     * then close the drawer so that the swap happens in onDrawerClosed.
     */
    private void onActivityItemClicked() {
        startFragmentDelayed(TransactionListFragment.class);
        setSelectedDrawerItem(R.id.drawer_item_activity);
        closeNavigationDrawer();
    }

    private void onGoalsItemClicked() {
        startFragmentDelayed(GoalsListFragment.class);
        setSelectedDrawerItem(R.id.drawer_item_goals);
        closeNavigationDrawer();
    }

    private void onMoveMoneyItemClicked() {
        startFragmentDelayed(MoveMoneyFragment.class);
        setSelectedDrawerItem(R.id.drawer_item_payments);
        closeNavigationDrawer();
    }

    private void onAtmFinderItemClicked() {
        startFragmentDelayed(AtmFinderFragment.class);
        setSelectedDrawerItem(R.id.drawer_item_atm_finder);
        closeNavigationDrawer();
    }

    private void onManageAccountItemClicked() {
        startFragmentDelayed(ManageAccountFragment.class);
        setSelectedDrawerItem(R.id.drawer_item_manage_account);
        closeNavigationDrawer();
    }

    private void onManageCardItemClicked() {
        startFragmentDelayed(ManageCardFragment.class);
        setSelectedDrawerItem(R.id.drawer_item_manage_card);
        closeNavigationDrawer();
    }

    private void onReferralItemClicked() {
        // Until the user has loaded, this click does nothing and the drawer stays open.
        if (mUser != null) {
            startRunnableDelayed(mReferralRunnable);
            // Re-checking the stored id keeps the highlight on the screen still showing, since
            // this item opens no screen of its own.
            setSelectedDrawerItem(mSelectedDrawerItemId);
            closeNavigationDrawer();
        }
    }

    private void onSupportItemClicked() {
        startFragmentDelayed(SupportConversationListFragment.class);
        setSelectedDrawerItem(R.id.drawer_item_support);
        closeNavigationDrawer();
    }

    private void onSettingsItemClicked() {
        startRunnableDelayed(mSettingsRunnable);
        // As with referrals, the highlight is put back on the current screen because settings
        // opens as a separate activity.
        setSelectedDrawerItem(mSelectedDrawerItemId);
        closeNavigationDrawer();
    }

    private void onSignOutItemClicked() {
        // Sign-out here is only the confirmation dialog, which appears after the drawer closes.
        startRunnableDelayed(mSignOutRunnable);
        setSelectedDrawerItem(mSelectedDrawerItemId);
        closeNavigationDrawer();
    }

    /**
     * This method determines if a card activation reminder should be displayed to the user or not.
     *
     * @param cards the user's cards
     * @return if we should show the card activation reminder
     */
    private boolean shouldShowCardActivationReminder(Map<String, SFCard> cards) {
        // Return true only if the reminder was not postponed recently
        // and we do not have an activated card.
        boolean shouldShow = true;

        // Without a session the time check is skipped, and only the card check decides.
        Session session = SessionManager.getSession(this);
        if (session != null) {

            // 14400000 ms is 4 × 60 × 60 × 1000, four hours. A timestamp in the future is not
            // counted as a recent postponement. For example, a postponement one hour ago returns
            // false; one five hours ago falls through to the card check.
            long lastReminderTimestamp =
                session.getSessionPreferences().getLastCardActivationReminderTimestamp();

            // If it was postponed within the last four hours, do not bother the user.
            if (!SFDateUtils.isInFuture(lastReminderTimestamp) && SFDateUtils
                .isWithinPeriod(lastReminderTimestamp, 14400000L)) {
                return false;
            }
        }

        // With no recent postponement, the reminder shows exactly when no activated card is found.
        if (hasActivatedCard(cards)) {
            shouldShow = false;
        }

        return shouldShow;
    }

    /**
     * Check if the current cards include an activated card.
     *
     * @param cards the user's cards
     * @return true if there is an activated card, false otherwise
     */
    private boolean hasActivatedCard(Map<String, SFCard> cards) {
        // Return true if we have activated a card, or if any card
        // is not in the ORDERED state.
        boolean hasCard = true;

        // When the session records an activated card, the method returns true without looking at
        // the cards. Otherwise any card whose status is not ORDERED counts as activated. An
        // ORDERED card plus one with another status gives true, while all ORDERED or an empty map
        // gives false. Without a session, only the cards decide.
        Session session = SessionManager.getSession(this);
        if (session == null || !session.getSessionPreferences().hasActivatedCard()) {
            for (SFCard card : cards.values()) {
                if (!SFCard.CardStatus.ORDERED.equals(card.getCardStatus())) {
                    return hasCard;
                }
            }
            return false;
        }

        return hasCard;
    }
}
