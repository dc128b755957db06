package com.welnelin.app;

import static android.os.Looper.getMainLooper;
import static com.welnelin.app.AppTestSupport.NUMBER;
import static com.welnelin.app.AppTestSupport.waitFor;
import static com.welnelin.app.AppTestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;
import com.welnelin.app.Utility.AppSharedPreferences;
import com.welnelin.app.myprofile.ProfileFragment;
import com.welnelin.app.myprofile.ProfilePicFragment;
import com.welnelin.app.myprofile.UserProfile;
import com.welnelin.app.subscription.SubscriptionActivity;
import com.welnelin.app.tour.TourActivity;
import com.welnelin.stubs.Backend;
import com.welnelin.stubs.BackendState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The profile and its picture. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Started again for each test; its state holds the subscribers and the requests the app sent.
     */
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void newUserFillsProfile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubscriptionActivity registration = RegistrationJobsTest.reachCodeScreen();
        // reachCodeScreen has made the backend create this subscriber, and its otp is then entered
        // on the code screen.
        BackendState.Subscriber s = backend.state.subscribers.get(NUMBER);
        RegistrationJobsTest.enterCode(registration, s.otp);
        waitFor("profile screen", () -> RegistrationJobsTest.current(registration) instanceof ProfileFragment);

        ((EditText) registration.findViewById(R.id.myName)).setText("Bob");
        ((EditText) registration.findViewById(R.id.myEmail)).setText("bob@mail");
        registration.findViewById(R.id.saveDetails).performClick();
        // The first save, with "bob@mail", must be refused with the valid-email message; the
        // dialog is dismissed before the address is corrected.
        assertEquals(app.getString(R.string.profile_valid_email), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) registration.findViewById(R.id.myEmail)).setText("bob@mail.example");
        registration.findViewById(R.id.myDob).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 1990, 4, 17 is 17 May and is stored as "17/5/1990",
        // with day and month unpadded.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner operators = registration.findViewById(R.id.myOperator);
        // Position 1 of the operator spinner is expected to read "O2"; idling lets the selection
        // reach its listener.
        operators.setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertEquals("O2", operators.getSelectedItem());
        registration.findViewById(R.id.saveDetails).performClick();

        // A successful save finishes the registration activity and starts TourActivity; each saved
        // field is then checked on the backend and in preferences.
        waitFor("tour", registration::isFinishing);
        assertEquals(TourActivity.class.getName(),
                shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Bob", s.name);
        assertEquals("bob@mail.example", s.email);
        assertEquals("17/5/1990", s.birthdate);
        assertEquals("O2", s.operatorId);
        UserProfile saved = AppSharedPreferences.getProfileDetails(app);
        assertEquals("Bob", saved.getName());
        assertEquals("bob@mail.example", saved.getEmail());
        assertEquals("17/5/1990", saved.getBirthDate());
        assertEquals("O2", AppSharedPreferences.getUserOperator(app));
    }

    @Test
    public void profilePicture() throws Exception {
        BackendState.Subscriber s = AppTestSupport.registeredUser(app, backend, 5f);
        // A 40 by 40 solid red JPEG that the backend serves as the subscriber's picture.
        s.image = jpeg(Color.RED, 40, 40);
        // registration leaves this flag when the server holds a picture (isDefaultImage 0)
        AppSharedPreferences.saveProfilePicFlag(app, true);
        // The app keeps the downloaded picture at files/profile.jpg, and the waits below watch
        // whether that file exists.
        File picture = new File(app.getFilesDir(), "profile.jpg");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The download runs off the main thread, so the test waits for the file; once it exists,
        // isProfilePicSet is expected to read false.
        waitFor("download", picture::exists);
        assertFalse(AppSharedPreferences.isProfilePicSet(app));
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Drawer position 0 opens ProfileFragment, whose image label reads "edit" while a picture
        // exists.
        drawer.performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals(app.getString(R.string.edit), ((TextView) main.findViewById(R.id.edit_image)).getText());

        // delete: the picture's own screen, its edit menu
        main.findViewById(R.id.profileImageView).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(current(main) instanceof ProfilePicFragment);
        // The picture's own screen offers deletion through its edit menu item, which opens a
        // dialog holding the delete choice.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        ShadowDialog.getLatestDialog().findViewById(R.id.deletePhoto).performClick();
        // Deleting removes the local file, returns to ProfileFragment and clears the backend's
        // image; the label changes to "add photo".
        waitFor("deleted", () -> !picture.exists() && current(main) instanceof ProfileFragment);
        assertNull(s.image);
        assertEquals(app.getString(R.string.add_photo), ((TextView) main.findViewById(R.id.edit_image)).getText());

        // pick from the gallery, crop, upload
        main.findViewById(R.id.profileImageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pickFromGallery).performClick();
        // The gallery is never run: its intent is taken and answered with a file URI for a 300 by
        // 200 blue JPEG written to the cache.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File chosen = new File(app.getCacheDir(), "chosen.jpg");
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            out.write(jpeg(Color.BLUE, 300, 200));
        }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // Receiving the picked image makes the app start the crop activity for a result, which is
        // built here from that same intent.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // the crop screen shows its wait dialog until the crop frame stands; done does nothing before that
        android.app.Dialog laying = ShadowDialog.getLatestDialog();
        waitFor("image to crop", () -> !laying.isShowing());
        cropScreen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor("cropped", cropScreen::isFinishing);
        // The crop screen's result code and intent are handed back to MainActivity as its activity
        // result, which leads to the upload.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        waitFor("uploaded", picture::exists);
        // The first uploadImage request must carry the user's number as tnumber.
        Backend.Request upload = backend.requests("uploadImage").get(0);
        assertEquals(NUMBER, upload.get("tnumber"));
        Bitmap uploaded = BitmapFactory.decodeByteArray(s.image, 0, s.image.length);
        // Decoding the bytes the backend stored: the 300 by 200 image must come back square after
        // the crop.
        assertEquals("cropped square", uploaded.getWidth(), uploaded.getHeight());
        assertEquals(app.getString(R.string.edit), ((TextView) main.findViewById(R.id.edit_image)).getText());
    }

    private static android.support.v4.app.Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static byte[] jpeg(int color, int width, int height) {
        // Fills a bitmap with one colour and encodes it as JPEG at quality 90, giving bytes usable
        // both as the server's image and as a gallery file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
