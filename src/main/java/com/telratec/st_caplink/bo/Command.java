/*
 * Names a command and keeps a map of its subcommands, which callers fill through the live map
 * returned by getSubcommands.
 */
package com.telratec.st_caplink.bo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// this class represents a basic command with subcommands
public class Command {

    String commandName;
    Map<String,String> subcommandList;

    public Command(String aCommandName) {
        commandName = aCommandName;
        subcommandList = new HashMap<String, String>();
    }

    public Map<String, String> getSubcommands() {
        return subcommandList;
    }

    /**
     * Copies the subcommand keys into a new list; its order follows HashMap iteration and is not
     * stable.
     */
    public ArrayList<String> getSubcommandsList() {
        return new ArrayList<>(subcommandList.keySet());
    }
}
