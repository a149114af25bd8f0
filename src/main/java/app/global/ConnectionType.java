/*
 * The three environments a build can be set to target.
 */
package app.global;

public enum ConnectionType {
    DEVELOPMENT,
    TEST,
    PRODUCTION;
}
