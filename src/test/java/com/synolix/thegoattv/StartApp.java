/*
 * Keeps its own back stack of ActivityControllers, since Robolectric only records the intents the
 * app starts. After each step it builds those activities and services, tears down finishing
 * activities and makes the top of the stack current. A step's ID is looked up in the current
 * screen's open dialog first and then in the activity's window. print walks the view tree
 * depth-first and shows texts, ids, list rows, the latest toast and the open dialog.
 */
package com.synolix.thegoattv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): runs the app under Robolectric against the server stand-in,
 * launches the launcher activity and prints what its screen shows. -Dsteps takes a user's
 * actions, separated by ";": "type:ID:TEXT" (SERVER in TEXT stands for the stand-in's address), "click:ID", "item:ID:POSITION", "long:ID:POSITION"
 * (the views of an open dialog first), "choose:POSITION" (a row of the open
 * dialog's list), "button:yes" or "button:no" (the open dialog's buttons),
 * "wait:SECONDS" (the app's clock moves on) or "back"; after each but "type" the screen is printed again.
 */
public class StartApp extends AppTestBase {
    /**
     * Controllers in the order their activities were opened; the last one is the top, the screen
     * being shown.
     */
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The activity whose screen is printed and searched for views; openDialog compares dialog
     * owners with it.
     */
    private Activity current;
    /**
     * Service controllers keyed by class name, so a later start of the same service reaches the
     * instance already created.
     */
    private final java.util.HashMap<String, org.robolectric.android.controller.ServiceController<? extends Service>> services = new java.util.HashMap<>();

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in: " + server.url() + " (accounts: alice/secret, bob/hunter2)");
        stack.add(Robolectric.buildActivity(LoginActivity.class).setup());
        current = stack.get(0).get();
        print();
        // With no steps property, only the login screen is printed.
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            // The limit of 3 keeps colons inside the text: "type:ed_pass:a:b" gives ["type",
            // "ed_pass", "a:b"].
            String[] part = step.split(":", 3);
            System.out.println("\n>>> " + step);
            // getIdentifier gives 0 for a name that is no id, such as the seconds of wait. The
            // lookup runs for every step, but only type, click, item and long use the view.
            int id = part.length > 1 ? app.getResources().getIdentifier(part[1], "id", app.getPackageName()) : 0;
            // The open dialog is searched first, so an ID found both in a dialog and in the screen
            // behind it means the dialog's view.
            View view = openDialog() != null ? openDialog().getWindow().getDecorView().findViewById(id) : null;
            view = view != null ? view : current.getWindow().getDecorView().findViewById(id);
            if (part[0].equals("type")) {
                ((EditText) view).setText(part[2].replace("SERVER", server.url()));
                // type skips the settling and printing below, so several fields can be filled
                // before a click.
                continue;
            } else if (part[0].equals("click")) {
                view.performClick();
            } else if (part[0].equals("item") || part[0].equals("long")) {
                AdapterView<?> list = (AdapterView<?>) view;
                int position = Integer.parseInt(part[2]);
                if (part[0].equals("item")) {
                    // The row view is built from the adapter so that listeners reading the clicked
                    // view get one; the position is passed as the id too.
                    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                } else {
                    // Unlike item, this calls the long-click listener directly and passes no view.
                    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
                }
            } else if (part[0].equals("choose")) {
                // For choose, part[1] is the row position rather than an id.
                shadowOf((AlertDialog) openDialog()).clickOnItem(Integer.parseInt(part[1]));
            } else if (part[0].equals("button")) {
                ((AlertDialog) openDialog()).getButton(part[1].equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            } else if (part[0].equals("wait")) {
                // Moves the paused main looper's clock forward, running tasks posted with delays
                // up to that many seconds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Integer.parseInt(part[1])));
            } else if (part[0].equals("back")) {
                current.onBackPressed();
            }
            // The pauses give work on other threads time to finish, with the test base's waitFor
            // called after each, before started activities and services are collected.
            Thread.sleep(300);
            waitFor(() -> true);
            Thread.sleep(1500);
            waitFor(() -> true);
            Intent next;
            // Each call takes one intent off the queue. The top activity is paused, and the new
            // one is built with that intent, so its extras reach it, and pushed on the stack.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("(opens " + next.getComponent().getShortClassName() + ")");
                stack.get(stack.size() - 1).pause();
                stack.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
                Thread.sleep(1500);
                waitFor(() -> true);
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("(starts " + next.getComponent().getShortClassName() + ")");
                // As on a device, a service is created once and a running one gets each new start.
                String name = next.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    // create() runs only the first time; every startCommand passes flags 0 and
                    // start id 1.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create());
                }
                services.get(name).startCommand(0, 1);
            }
            // Loops over a copy, since removing from the list being iterated would throw
            // ConcurrentModificationException. A finishing activity goes through pause, stop and
            // destroy.
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    stack.remove(controller);
                }
            }
            // The top changes when an activity was opened or the ones above it finished. It then
            // becomes current and is resumed, which undoes the pause a lower activity got when
            // another opened over it.
            if (stack.get(stack.size() - 1).get() != current) {
                current = stack.get(stack.size() - 1).get();
                stack.get(stack.size() - 1).resume();
                Thread.sleep(1500);
                waitFor(() -> true);
            }
            print();
        }
    }

    /**
     * Prints the current screen, then the newest toast, and resets the toast so it is not printed
     * again after the next step. The open dialog comes last, indented one level deeper.
     */
    private void print() {
        System.out.println("=== " + current.getClass().getSimpleName());
        print(current.getWindow().getDecorView(), "  ");
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView(), "    ");
        }
    }

    /** The newest dialog of the current screen still showing, or null. */
    private Dialog openDialog() {
        // Walks the shown dialogs from newest to oldest, so the first match is the newest.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Context owner = dialogs.get(i).getContext();
            // A dialog's context can wrap its activity, e.g. in a theme wrapper, so base contexts
            // are unwrapped until an Activity or a context that is no wrapper is reached.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // Dismissed dialogs still in the shown list are skipped, as are dialogs of activities
            // lower on the stack.
            if (dialogs.get(i).isShowing() && owner == current) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private void print(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with no positive id print with an empty id, and the lookup of a resource name is
        // never attempted for them.
        String id = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : "";
        // An EditText prints even when empty, so its hint shows in parentheses, e.g. "EditText
        // ed_user: (Username)".
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + text.getText()
                    + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? "  [checked]" : "")
                    + (text.getError() != null ? "  [error: " + text.getError() + "]" : "")
                    + (text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : ""));
        } else if (!id.isEmpty() && !(view instanceof ViewGroup) || view instanceof AdapterView) {
            // By Java precedence the condition above reads (has an id and is no ViewGroup) or is
            // an AdapterView, so a list without an id is still named; any content description
            // follows in brackets.
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + (view.getContentDescription() != null ? " [" + view.getContentDescription() + "]" : ""));
        }
        // AdapterView is a ViewGroup, but its rows are rebuilt from the adapter instead of walking
        // its children, so every row is listed, even rows not laid out. A row that is no TextView
        // prints through its toString.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            ListAdapter adapter = (ListAdapter) ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, (ViewGroup) view);
                System.out.println(indent + "  " + i + ". " + (row instanceof TextView ? ((TextView) row).getText() : row));
            }
        } else if (view instanceof ViewGroup) {
            // Children print two spaces deeper than their parent.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
