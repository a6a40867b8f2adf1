package solveto.session;

/**
 * Cette classe représente une session d'un utilisateur (connecté ou non)
 */
public class UserSession {
    /**
     * These statics are shared by every thread of the process.
     */
    public static String email = null; //null si l'utilisateur n'est pas connecté
    public static String oauthToken = null; //null si l'utilisateur n'est pas connecté, non null si connecté
    public static boolean logged = false;
}
