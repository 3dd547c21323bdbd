/*
 * A JavaFX button bound to one Users object: it shows that user's name as its text, sets the
 * content display to BOTTOM so the text sits below any graphic, and keeps the user for click
 * handlers to read back.
 */
package com.telratec.st_caplink.gui.control;

import com.telratec.st_caplink.bo.Users;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;

public class UserButton extends Button {
    private Users user;

    public UserButton() {
        super();
        getStyleClass().add(UserButton.class.getSimpleName());
        setAlignment(Pos.BOTTOM_CENTER);
        setContentDisplay(ContentDisplay.BOTTOM);
    }

    public UserButton(Users aUser) {
        this();
        setUser(aUser);
    }

    public Users getUser() {
        return user;
    }

    public void setUser(Users aUser) {
        this.user = aUser;
        setText(aUser.getUsername());
        // The id is the username plus "Btn", so a user named "Admin" gets the id "AdminBtn".
        setId(aUser.getUsername() + "Btn");
    }
}
