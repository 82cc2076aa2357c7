/*
 * Holds a bot's base URL, name and user id, all set once by the constructor.
 */
package io.dorrolor.stickery.Models;

public class TelegramBot {
    public String baseURL;
    public String botName;
    public String userId;

    public TelegramBot(String baseURL, String name, String userId)
    {
        this.baseURL = baseURL;
        this.botName = name;
        this.userId = userId;
    }
}
