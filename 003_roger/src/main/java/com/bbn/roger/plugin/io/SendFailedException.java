/*
 * Checked exception for a failed send that carries a flag telling the catcher whether the message
 * should be kept for later. The three constructors that take a boolean set the flag from it, and
 * the three that don't always leave it false.
 */
package com.bbn.roger.plugin.io;

public class SendFailedException extends Exception
{
    private static final long serialVersionUID = 5819360206490954097L;

    /**
     * Set once in a constructor and read only through shouldCacheMessages.
     */
    private final boolean cacheMessages;

    public SendFailedException(String message, boolean cacheMessages)
    {
        super(message);
        this.cacheMessages = cacheMessages;
    }

    public SendFailedException(Throwable cause, boolean cacheMessages)
    {
        super(cause);
        this.cacheMessages = cacheMessages;
    }

    public SendFailedException(String message, Throwable cause,
        boolean cacheMessages)
    {
        super(message, cause);
        this.cacheMessages = cacheMessages;
    }

    public SendFailedException(String message)
    {
        super(message);
        this.cacheMessages = false;
    }

    public SendFailedException(Throwable cause)
    {
        super(cause);
        this.cacheMessages = false;
    }

    public SendFailedException(String message, Throwable cause)
    {
        super(message, cause);
        this.cacheMessages = false;
    }

    public boolean shouldCacheMessages()
    {
        return cacheMessages;
    }
}
