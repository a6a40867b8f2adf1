package solveto.exception;

/**
 * Exception used if the server returned a 401 error.
 * 
 */
public class UnauthorizedException extends Exception {
}
