package com.oracle.determinations.hub.exec;

/**
 * Lets callers read and change command arguments after the command is built.
 */
public interface SettableExecCommand {

    public boolean hasArgument(ExecArgumentEnum name);

    public String getArgument(ExecArgumentEnum name);

    public void setArgument(ExecArgumentEnum name, String value);

    public void setOrClearArgument(ExecArgumentEnum name, boolean set);
}
