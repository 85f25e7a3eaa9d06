/*
 * Checked exception whose message joins the server filename, the URL and a detail text, e.g.
 * "Filename: a.pdf, url: u. failed".
 */
package com.quanovo.btchub.api2.exceptions;

public class DownloadFileException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DownloadFileException(String serverVal, String url, String message)
    {
        super("Filename: " + serverVal + ", url: " + url +". " + message);
    }
}
