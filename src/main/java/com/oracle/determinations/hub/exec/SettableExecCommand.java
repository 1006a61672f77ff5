package com.oracle.determinations.hub.exec;

import java.util.Properties;

/**
 * Lets callers read and change command arguments after the command is built. Arguments are
 * named by their ExecArgumentEnum or by their argument name; switches (arguments without a
 * value) are set or cleared.
 */
public interface SettableExecCommand {

    public boolean hasArgument(ExecArgumentEnum name);

    public String getArgument(ExecArgumentEnum name);

    public void setArgument(ExecArgumentEnum name, String value);

    public void setOrClearArgument(ExecArgumentEnum name, boolean set);

    public String getArgument(String name);

    public boolean hasSwitch(String name);

    public Properties getProperties();

    public void setArgument(String name, String value);

    public void setSwitch(String name, boolean set);
}
