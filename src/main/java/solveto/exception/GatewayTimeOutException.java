package solveto.exception;

/**
 * Exception used if the server returned a 504 error.
 * 
 */
public class GatewayTimeOutException extends Exception {}
