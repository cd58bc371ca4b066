/*
 * Builds the native LCDUI forms and text boxes the app uses for typed input, each with its own
 * CommandListener. Every method creates its items and commands, hands the result to app.display
 * and returns immediately. The work happens later in commandAction, which reads the fields and
 * calls the matching app method or navigates back. Commands are compared by identity with the
 * final Command objects made in the same call, so any command that is not the submit one counts as
 * Back. Failed validation shows a canvas error and submits nothing.
 */
package com.lorvebex.ui;

import com.lorvebex.app.AppController;
import com.lorvebex.models.User;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class InputForm {
    public interface TextCallback {
        void onSubmit(String val);
        void onCancel();
    }

    public static void showTextBox(final AppController app, String title, String initial, int maxSize, final TextCallback callback) {
        // A null initial value becomes an empty string before it is passed to the TextBox.
        final TextBox box = new TextBox(title, initial != null ? initial : "", maxSize, TextField.ANY);
        final Command cmdOk = new Command("OK", Command.OK, 1);
        final Command cmdBack = new Command("Back", Command.BACK, 2);
        box.addCommand(cmdOk);
        box.addCommand(cmdBack);
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == cmdOk) {
                    callback.onSubmit(box.getString());
                } else {
                    callback.onCancel();
                }
            }
        });
        app.display(box);
    }

    public static void showLoginForm(final AppController app) {
        final Form form = new Form("LorveBex Login");
        final TextField tfUser = new TextField("Username or Email", "", 64, TextField.ANY);
        final TextField tfPass = new TextField("Password", "", 64, TextField.PASSWORD);
        final ChoiceGroup cgRem = new ChoiceGroup("Session", ChoiceGroup.MULTIPLE);
        cgRem.append("Remember Session", null);
        // The checkbox starts from the stored setting, so the last choice is preselected.
        cgRem.setSelectedIndex(0, app.settings.rememberSession);

        form.append(tfUser);
        form.append(tfPass);
        form.append(cgRem);

        final Command cmdLogin = new Command("Login", Command.OK, 1);
        final Command cmdBack = new Command("Back", Command.BACK, 2);
        form.addCommand(cmdLogin);
        form.addCommand(cmdBack);
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == cmdLogin) {
                    // The username is trimmed, but the password is taken exactly as typed, so
                    // leading or trailing spaces count.
                    String user = tfUser.getString().trim();
                    String pass = tfPass.getString();
                    boolean rem = cgRem.isSelected(0);
                    if (user.length() == 0 || pass.length() == 0) {
                        app.showCanvasError("Login", "Please enter username and password.");
                        return;
                    }
                    // The remember choice is saved to settings before login starts, so it stays
                    // stored even if the login fails.
                    app.settings.rememberSession = rem;
                    app.settings.save();
                    app.doLogin(user, pass, rem);
                } else {
                    app.showAuthMenu();
                }
            }
        });
        app.display(form);
    }

    public static void showRegisterForm(final AppController app, final Vector countries) {
        final Form form = new Form("Create LorveBex Account");
        final TextField tfFirst = new TextField("First Name *", "", 40, TextField.ANY);
        final TextField tfLast = new TextField("Last Name", "", 40, TextField.ANY);
        final TextField tfEmail = new TextField("Email *", "", 80, TextField.EMAILADDR);
        final TextField tfUser = new TextField("Username *", "", 30, TextField.ANY);
        final TextField tfPass = new TextField("Password (min 6) *", "", 64, TextField.PASSWORD);
        
        final ChoiceGroup cgGender = new ChoiceGroup("Gender *", ChoiceGroup.EXCLUSIVE);
        cgGender.append("male", null);
        cgGender.append("female", null);

        final ChoiceGroup cgCountry = new ChoiceGroup("Country *", ChoiceGroup.POPUP);
        if (countries != null && countries.size() > 0) {
            int def = 0;
            for (int i = 0; i < countries.size(); i++) {
                String c = (String) countries.elementAt(i);
                cgCountry.append(c, null);
                // The match ignores case. If several entries match, the last one wins, and if none
                // match, index 0 stays selected; with "India", "Bangladesh", "Nepal", def becomes
                // 1.
                if ("bangladesh".equals(c.toLowerCase())) def = i;
            }
            cgCountry.setSelectedIndex(def, true);
        } else {
            // Without a country list the popup still gets one entry, so the getSelectedIndex read
            // on submit has something to return.
            cgCountry.append("Bangladesh", null);
        }

        form.append(tfFirst);
        form.append(tfLast);
        form.append(tfEmail);
        form.append(tfUser);
        form.append(tfPass);
        form.append(cgGender);
        form.append(cgCountry);

        final Command cmdReg = new Command("Register", Command.OK, 1);
        final Command cmdBack = new Command("Back", Command.BACK, 2);
        form.addCommand(cmdReg);
        form.addCommand(cmdBack);
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == cmdReg) {
                    String first = tfFirst.getString().trim();
                    String last = tfLast.getString().trim();
                    String email = tfEmail.getString().trim();
                    String user = tfUser.getString().trim();
                    String pass = tfPass.getString();
                    // An EXCLUSIVE group keeps one item selected, so "male" is sent when the user
                    // makes no choice; the option's label string is the value submitted.
                    String gender = cgGender.getString(cgGender.getSelectedIndex());
                    String country = cgCountry.getString(cgCountry.getSelectedIndex());

                    // First name, email, username and a password of at least 6 characters are
                    // required; the last name may be empty.
                    if (first.length() == 0 || email.length() == 0 || user.length() == 0 || pass.length() < 6) {
                        app.showCanvasError("Register", "All * fields are required (password min 6 chars).");
                        return;
                    }
                    app.doRegister(user, email, pass, first, last, gender, country);
                } else {
                    app.showAuthMenu();
                }
            }
        });
        app.display(form);
    }

    public static void showEditProfileForm(final AppController app, final User u, Vector countries) {
        final Form form = new Form("Edit Profile");
        final TextField tfFirst = new TextField("First Name", u.firstName != null ? u.firstName : "", 40, TextField.ANY);
        final TextField tfLast = new TextField("Last Name", u.lastName != null ? u.lastName : "", 40, TextField.ANY);
        final TextField tfBio = new TextField("Bio", u.aboutMe != null ? u.aboutMe : "", 200, TextField.ANY);
        final TextField tfLoc = new TextField("Location", u.location != null ? u.location : "", 100, TextField.ANY);

        final ChoiceGroup cgGender = new ChoiceGroup("Gender", ChoiceGroup.EXCLUSIVE);
        cgGender.append("male", null);
        cgGender.append("female", null);
        // Only the exact value "female" changes the preselection; any other value, or null, leaves
        // "male" selected.
        if ("female".equals(u.gender)) cgGender.setSelectedIndex(1, true);

        final ChoiceGroup cgCountry = new ChoiceGroup("Country", ChoiceGroup.POPUP);
        if (countries != null && countries.size() > 0) {
            int def = 0;
            for (int i = 0; i < countries.size(); i++) {
                String c = (String) countries.elementAt(i);
                cgCountry.append(c, null);
                // The user's stored country is compared with each entry ignoring case; when
                // nothing matches, the first entry is preselected.
                if (u.country != null && u.country.toLowerCase().equals(c.toLowerCase())) def = i;
            }
            cgCountry.setSelectedIndex(def, true);
        } else {
            // Without a list, the user's own country (or "Bangladesh" when it is empty) is the
            // only choice, so saving sends that value.
            cgCountry.append(u.country != null && u.country.length() > 0 ? u.country : "Bangladesh", null);
        }

        form.append(tfFirst);
        form.append(tfLast);
        form.append(tfBio);
        form.append(tfLoc);
        form.append(cgGender);
        form.append(cgCountry);

        final Command cmdSave = new Command("Save", Command.OK, 1);
        final Command cmdBack = new Command("Back", Command.BACK, 2);
        form.addCommand(cmdSave);
        form.addCommand(cmdBack);
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == cmdSave) {
                    // All four text fields are trimmed and sent even when empty; this form checks
                    // nothing before submitting.
                    app.doUpdateProfile(tfFirst.getString().trim(), tfLast.getString().trim(), 
                        tfBio.getString().trim(), tfLoc.getString().trim(),
                        cgCountry.getString(cgCountry.getSelectedIndex()),
                        cgGender.getString(cgGender.getSelectedIndex()));
                } else {
                    // Back returns to the canvas screen that is already showing.
                    app.showCanvas();
                }
            }
        });
        app.display(form);
    }

    public static void showTextStoryForm(final AppController app, String initialText) {
        final Form form = new Form("New Text Story");
        // The 300 passed here is the field's maximum size, which enforces the limit shown in the
        // label.
        final TextField tfText = new TextField("Story (max 300 chars)", initialText != null ? initialText : "", 300, TextField.ANY);
        final ChoiceGroup cgGrad = new ChoiceGroup("Background", ChoiceGroup.POPUP);
        cgGrad.append("g1 (Purple)", null);
        cgGrad.append("g2 (Blue)", null);
        cgGrad.append("g3 (Pink)", null);
        cgGrad.append("g4 (Emerald)", null);
        cgGrad.append("g5 (Amber)", null);

        form.append(tfText);
        form.append(cgGrad);

        final Command cmdPost = new Command("Post Story", Command.OK, 1);
        final Command cmdSaveDraft = new Command("Save Draft", Command.SCREEN, 2);
        final Command cmdBack = new Command("Back", Command.BACK, 3);
        form.addCommand(cmdPost);
        form.addCommand(cmdSaveDraft);
        form.addCommand(cmdBack);

        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // The text is read and trimmed before the command is checked, so Save Draft also
                // stores the trimmed text, and it does so even when the text is empty.
                String txt = tfText.getString().trim();
                if (c == cmdPost) {
                    if (txt.length() == 0) { app.showCanvasError("Text Story", "Story text cannot be empty."); return; }
                    // The background id is the selected index plus one: the third entry, index 2,
                    // gives "g3", which matches its label prefix.
                    String bg = "g" + (cgGrad.getSelectedIndex() + 1);
                    app.doCreateTextStory(txt, bg);
                } else if (c == cmdSaveDraft) {
                    app.drafts.saveDraft("story_draft", txt);
                    app.showCanvasToast("Story draft saved offline.");
                } else {
                    app.showCanvas();
                }
            }
        });
        app.display(form);
    }
}
