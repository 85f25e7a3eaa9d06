package com.renvaren.tgv.lib;

/**
 * Result of a command handed to the native layer.
 */
public enum TGVCommandResult
{
    /** The command was accepted and will complete asynchronously. */
    COMMAND_QUEUED,
    /** The command was refused. */
    COMMAND_FAILED
}
