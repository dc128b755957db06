/*
 * Robolectric tests for the family sharing screens, run against an in-process stub backend whose
 * state each test reads and changes directly. setUp registers the user and three other numbers,
 * makes the user a member of PARENT's family and makes SPOUSE a member of the user's family. Each
 * test opens the screen through the main activity's drawer, which sets the shared screen field
 * that every view helper reads, so openFamilySharing must run first. Server work finishes off the
 * main looper, so tests wait with AppTestSupport.waitFor and then check both the views and the
 * stub's stored links.
 */
package com.welnelin.app.familysharing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.app.AppTestSupport;
import com.welnelin.app.MainActivity;
import com.welnelin.app.R;
import com.welnelin.app.contactpicker.PickContactActivity;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.RatesEndpoints;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Family sharing (settings → family sharing), and the add screen's error codes. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

    /**
     * Numbers are stored without a plus sign, and the screens show them with one, hence the "+" +
     * number in the assertions.
     */
    static final String ME = AppTestSupport.NUMBER, PARENT = "447700900200", SPOUSE = "447700900301",
            FRIEND = "33612345678";

    Backend backend;
    Application app;
    /**
     * Null until openFamilySharing builds the family sharing activity.
     */
    AppCompatActivity screen;

    /** The user shares with a spouse and is in a parent's family (sharing SMS); a friend also uses the app. */
    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.registeredUser(app, backend, 10f);
        // The numbers are marked registered so the backend treats them as app users; 447700900555
        // in addMemberRefusals is not, and is refused for that reason.
        for (String number : new String[]{PARENT, SPOUSE, FRIEND}) backend.state.subscriber(number).registered = true;
        // PARENT's permission list [1] shows on the parent's details as the first box checked and
        // the second unchecked.
        RatesEndpoints.link(backend.state, PARENT, ME, 2, new JSONArray().put(1));
        // familySharing shows this link as the single member row, labelled "(Spouse)".
        RatesEndpoints.link(backend.state, ME, SPOUSE, 1, new JSONArray().put(1).put(2));
    }

    @Test
    public void familySharing() throws Exception {
        openFamilySharing();
        waitForMembers();
        // PARENT is not counted among the members: it has its own card, checked below.
        assertEquals(1, members().getAdapter().getItemCount());
        assertEquals("+" + SPOUSE, rowText(0, R.id.memberNumber));
        assertEquals("(Spouse)", rowText(0, R.id.memberRelationShip));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.parentCardView).getVisibility());
        assertEquals("+" + PARENT, text(R.id.parentNumber));
        assertEquals("(Family)", text(R.id.parentRelationShip));

        // the parent's details: what the user shares, read-only
        screen.findViewById(R.id.infoParent).performClick();
        idle();
        // The Save button is hidden because the parent's details can only be viewed.
        assertEquals(View.GONE, screen.findViewById(R.id.buttonSave).getVisibility());
        assertTrue(checked(R.id.checkedTextView1));
        assertFalse(checked(R.id.checkedTextView2));
        screen.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(1, backend.requests("familyDetails").size());

        // add the friend: pick the app user, relation Friend, may send SMS
        screen.findViewById(R.id.addNewFamilyMember).performClick();
        idle();
        fillMember("+" + FRIEND);
        // Save becomes enabled only once a number, a relation and a permission are all set.
        assertTrue(screen.findViewById(R.id.buttonSave).isEnabled());
        screen.findViewById(R.id.buttonSave).performClick();
        // Saving goes through the backend off the main thread, so idling the looper is not enough
        // and the test polls for the second row.
        AppTestSupport.waitFor("two members", () -> members() != null && members().getAdapter() != null
                && members().getAdapter().getItemCount() == 2);
        assertEquals("(Friend)", rowText(1, R.id.memberRelationShip));
        // The first box maps to permission 1, so the new member is stored with [1].
        assertEquals("[1]", RatesEndpoints.members(backend.state.subscriber(ME)).get(FRIEND).get("permissionIdList").toString());

        // edit the friend: may also make mobile calls
        row(1).findViewById(R.id.editMember).performClick();
        idle();
        // On the edit form Save stays disabled until something is changed.
        assertFalse(screen.findViewById(R.id.buttonSave).isEnabled());
        // Checking the second box adds permission 2, so the stored list becomes [1,2].
        screen.findViewById(R.id.checkedTextView2).performClick();
        screen.findViewById(R.id.buttonSave).performClick();
        // The list's fragment back in the container shows the edit form has closed after the save.
        AppTestSupport.waitFor("the list again", () -> current() instanceof FamilySharingFragment
                && members().getAdapter() != null && members().getAdapter().getItemCount() == 2);
        assertEquals("[1,2]", RatesEndpoints.members(backend.state.subscriber(ME)).get(FRIEND).get("permissionIdList").toString());

        // delete the spouse
        row(0).findViewById(R.id.deleteMember).performClick();
        confirm();
        AppTestSupport.waitFor("one member", () -> members().getAdapter().getItemCount() == 1);
        assertEquals("+" + FRIEND, rowText(0, R.id.memberNumber));
        assertFalse(RatesEndpoints.members(backend.state.subscriber(ME)).containsKey(SPOUSE));
        // Deleting a member also clears that member's parent on the backend, not just the user's
        // list.
        assertNull(RatesEndpoints.parentOf(backend.state.subscriber(SPOUSE)));

        // leave the parent's family
        screen.findViewById(R.id.deleteParent).performClick();
        confirm();
        AppTestSupport.waitFor("no parent card", () -> screen.findViewById(R.id.parentCardView).getVisibility() == View.GONE);
        // Leaving removes the user from PARENT's member list on the backend.
        assertFalse(RatesEndpoints.members(backend.state.subscriber(PARENT)).containsKey(ME));
    }

    /** The add screen refuses the user's own number, and shows each of the server's refusals as its message. */
    @Test
    public void addMemberRefusals() throws Exception {
        openFamilySharing();
        waitForMembers();
        screen.findViewById(R.id.addNewFamilyMember).performClick();
        idle();
        // The user's own number is refused on the device as soon as it is picked; no request is
        // sent, which the count of six at the end depends on.
        fillMember("+" + ME);
        assertEquals(app.getString(R.string.self_adding_as_family_msg), dialogMessage());
        assertFalse(screen.findViewById(R.id.buttonSave).isEnabled());

        String other = "447700900400";
        backend.state.subscriber(other).registered = true;
        // Linking the new number under another parent makes it someone else's family member.
        RatesEndpoints.link(backend.state, "447700900500", other, 3, new JSONArray().put(2));
        // This number was never registered, so it is not an app user.
        assertRefused("+447700900555", app.getString(R.string.child_not_ajura_user_sharing_msg));
        assertRefused("+" + PARENT, app.getString(R.string.child_trying_to_add_parent_msg, "+" + PARENT));
        assertRefused("+" + SPOUSE, app.getString(R.string.child_is_added_already_sharing_msg));
        assertRefused("+" + other, app.getString(R.string.child_already_has_a_parent_msg));
        // With i running from 1 to MAX_MEMBERS - 1 and SPOUSE already linked, the family ends up
        // holding exactly MAX_MEMBERS members; for example, a limit of 5 adds four numbers.
        for (int i = 1; i < RatesEndpoints.MAX_MEMBERS; i++) {
            RatesEndpoints.link(backend.state, ME, "4477009006" + i, 4, new JSONArray().put(1));
        }
        assertRefused("+" + FRIEND, app.getString(R.string.max_sharing_child_reached_msg));
        RatesEndpoints.blockSharing(backend.state.subscriber(ME), true);
        // With the family still full, blocking makes the blocked message the answer.
        assertRefused("+" + FRIEND, app.getString(R.string.parent_blocked_sharing_msg));
        // Six is one subsFamily request per assertRefused call.
        assertEquals(6, backend.requests("subsFamily").size());
    }

    /** A member who has left meanwhile: the server refuses to edit (shown as "another family") or delete them. */
    @Test
    public void changesToAMemberWhoLeftAreRefused() throws Exception {
        openFamilySharing();
        waitForMembers();
        // The link is removed only on the backend; the list on screen still shows SPOUSE because
        // nothing reloads it.
        RatesEndpoints.unlink(backend.state, ME, SPOUSE);
        row(0).findViewById(R.id.editMember).performClick();
        idle();
        screen.findViewById(R.id.checkedTextView2).performClick();
        // Editing someone no longer in the family is answered with the already-has-a-parent
        // message.
        assertEquals(app.getString(R.string.child_already_has_a_parent_msg), answer(R.id.buttonSave));
        screen.getSupportFragmentManager().popBackStackImmediate();

        row(0).findViewById(R.id.deleteMember).performClick();
        // The confirmation dialog is taken as the baseline, so message waits for the server's
        // reply dialog that follows it.
        Dialog before = ShadowDialog.getLatestDialog();
        confirm();
        assertEquals(app.getString(R.string.server_error), message(before));
        // The failed delete leaves the row in place.
        assertEquals(1, members().getAdapter().getItemCount());
    }

    /** A parent who left meanwhile: the reload on coming back from their details hides their card. */
    @Test
    public void parentWhoLeftIsHiddenOnReload() throws Exception {
        // Without SPOUSE the members card never appears, so the test waits for the parent card
        // instead.
        RatesEndpoints.unlink(backend.state, ME, SPOUSE);
        openFamilySharing();
        AppTestSupport.waitFor("the parent", () -> screen.findViewById(R.id.parentCardView).getVisibility() == View.VISIBLE);
        // Unlinking after the first load leaves the card visible until the screen reloads.
        RatesEndpoints.unlink(backend.state, PARENT, ME);
        screen.findViewById(R.id.infoParent).performClick();
        idle();
        screen.getSupportFragmentManager().popBackStackImmediate();
        // Coming back from the parent's details triggers a second familyDetails request, and that
        // reload hides the card.
        AppTestSupport.waitFor("the reload", () -> backend.requests("familyDetails").size() == 2);
        AppTestSupport.waitFor("no parent card", () -> screen.findViewById(R.id.parentCardView).getVisibility() == View.GONE);
    }

    /** Offline, the screen offers a retry; back online, the retry loads the family, here none at all. */
    @Test
    public void offlineThenRetry() throws Exception {
        RatesEndpoints.unlink(backend.state, PARENT, ME);
        RatesEndpoints.unlink(backend.state, ME, SPOUSE);
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be restored before the retry.
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the screen reports being offline at once, without calling the
        // backend, so no waiting is needed before the assertions.
        shadowOf(network).setActiveNetworkInfo(null);
        openFamilySharing();
        assertEquals(app.getString(R.string.internet_not_available), text(R.id.errorTextView));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.retryTextView).getVisibility());

        shadowOf(network).setActiveNetworkInfo(online);
        screen.findViewById(R.id.retryTextView).performClick();
        // Both conditions are needed: the request count shows the retry reached the server, and
        // the hidden progress bar shows its answer has been shown.
        AppTestSupport.waitFor("the family", () -> backend.requests("familyDetails").size() == 1
                && screen.findViewById(R.id.progressLoading).getVisibility() == View.GONE);
        // An empty family is reported in the same error text view, and the retry link is hidden
        // again.
        assertEquals(app.getString(R.string.no_family_member), text(R.id.errorTextView));
        assertEquals(View.GONE, screen.findViewById(R.id.retryTextView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.parentCardView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.familyListCardView).getVisibility());
    }

    /**
     * Picks the number on the add form, presses Save and expects the server's refusal to be shown
     * as message.
     */
    void assertRefused(String number, String message) throws Exception {
        pickContact(number);
        assertEquals(message, answer(R.id.buttonSave));
    }

    /** Presses the button and returns the message of the dialog that answers. */
    String answer(int button) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(button).performClick();
        return message(before);
    }

    /**
     * A new dialog is only accepted once it has a message view, and it is dismissed so the next
     * call waits for a fresh one.
     */
    String message(Dialog before) throws Exception {
        AppTestSupport.waitFor("the server's answer", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.textMessageContent) != null);
        String message = dialogMessage();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    /** Main screen → drawer's settings → family sharing. */
    void openFamilySharing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Item 6 of the drawer opens the settings; the looper is then idled so its fragment is in
        // place before the click below.
        drawer.performItemClick(drawer.getAdapter().getView(6, null, drawer), 6, 6);
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.settings_familysharing).performClick();
        // Robolectric records the started intent without launching it, so the test builds the
        // family sharing activity itself from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FamilySharingActivity.class.getName(), intent.getComponent().getClassName());
        screen = (AppCompatActivity) Robolectric.buildActivity(FamilySharingActivity.class, intent).setup().get();
    }

    void waitForMembers() throws Exception {
        AppTestSupport.waitFor("the members", () -> screen.findViewById(R.id.familyListCardView).getVisibility() == View.VISIBLE);
    }

    /** On the add form: picks the app user with this number, relation Friend, and the SMS permission. */
    void fillMember(String number) throws Exception {
        pickContact(number);
        screen.findViewById(R.id.menuRelationShip).performClick();
        // relationship_3 is the menu entry that shows as "(Friend)" on the member row.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.relationship_3, 0);
        screen.findViewById(R.id.checkedTextView1).performClick();
        idle();
    }

    /**
     * The contact picker never runs: its request is checked and a result carrying the number is
     * fed back as if the user had picked it.
     */
    void pickContact(String number) {
        screen.findViewById(R.id.pickAjuraContact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PickContactActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The add screen asks the picker for contact type 2.
        assertEquals(2, pick.intent.getIntExtra("contact_type", 0));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("contact_number", number));
        idle();
        // Confirms the picked number landed on the form before the caller goes on.
        assertEquals(number, text(R.id.memberNumber));
    }

    void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        idle();
    }

    String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textMessageContent)).getText().toString();
    }

    Fragment current() {
        // Whatever fragment is in the container: the list, or a details, add or edit form.
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    RecyclerView members() {
        return (RecyclerView) screen.findViewById(R.id.familyMembersRecyclerView);
    }

    View row(int position) {
        // Idling first lets the RecyclerView lay out pending changes, since a position without a
        // laid-out view holder would give null here.
        idle();
        return members().findViewHolderForAdapterPosition(position).itemView;
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean checked(int id) {
        return ((android.widget.CheckBox) screen.findViewById(id)).isChecked();
    }

    static void idle() {
        // Runs only tasks already queued on the main looper; it does not wait for backend calls,
        // which is why waitFor is used after saves and deletes.
        shadowOf(getMainLooper()).idle();
    }
}
