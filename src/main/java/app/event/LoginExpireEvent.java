package app.event;

/**
 * Posted sticky when the server answers code -99: the session has expired.
 */
public class LoginExpireEvent {
}
