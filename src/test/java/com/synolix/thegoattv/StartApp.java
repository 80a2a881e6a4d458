package com.synolix.thegoattv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): runs the app under Robolectric against the server stand-in,
 * launches the launcher activity and prints what its screen shows. -Dsteps takes a user's
 * actions, separated by ";": "type:ID:TEXT" (SERVER in TEXT stands for the stand-in's address), "click:ID", "item:ID:POSITION", "long:ID:POSITION",
 * "dialog:ID" (a view of the open dialog) or "back"; after each but "type" the screen is printed again.
 */
public class StartApp extends AppTestBase {
    private final ArrayList<Activity> stack = new ArrayList<>();
    private Activity current;

    @Test
    public void start() throws Exception {
        System.out.println("Server stand-in: " + server.url() + " (accounts: alice/secret, bob/hunter2)");
        current = Robolectric.buildActivity(LoginActivity.class).setup().get();
        stack.add(current);
        print();
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
            String[] part = step.split(":", 3);
            System.out.println("\n>>> " + step);
            View root = part[0].equals("dialog") ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : current.getWindow().getDecorView();
            View view = part.length > 1 ? root.findViewById(app.getResources().getIdentifier(part[1], "id", app.getPackageName())) : null;
            if (part[0].equals("type")) {
                ((EditText) view).setText(part[2].replace("SERVER", server.url()));
                continue;
            } else if (part[0].equals("click") || part[0].equals("dialog")) {
                view.performClick();
            } else if (part[0].equals("item") || part[0].equals("long")) {
                AdapterView<?> list = (AdapterView<?>) view;
                int position = Integer.parseInt(part[2]);
                if (part[0].equals("item")) {
                    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                } else {
                    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
                }
            } else if (part[0].equals("back")) {
                current.onBackPressed();
            }
            Thread.sleep(300);
            waitFor(() -> true);
            Thread.sleep(1500);
            waitFor(() -> true);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                System.out.println("(opens " + next.getComponent().getShortClassName() + ")");
                stack.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
                Thread.sleep(1500);
                waitFor(() -> true);
            }
            stack.removeIf(Activity::isFinishing);
            current = stack.get(stack.size() - 1);
            print();
        }
    }

    private void print() {
        System.out.println("=== " + current.getClass().getSimpleName());
        print(current.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog]");
            print(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + text.getText()
                    + (text.getError() != null ? "  [error: " + text.getError() + "]" : "")
                    + (text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : ""));
        } else if (!id.isEmpty() && !(view instanceof ViewGroup) || view instanceof AdapterView) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + (view.getContentDescription() != null ? " [" + view.getContentDescription() + "]" : ""));
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            ListAdapter adapter = (ListAdapter) ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, (ViewGroup) view);
                System.out.println(indent + "  " + i + ". " + (row instanceof TextView ? ((TextView) row).getText() : row));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
