/*
 * The callback through which an activation service reports that it has activated.
 */
package app.active;

/**
 * Told when an AdvActiveService activates, to queue the activation upload.
 */
interface ActiveCallback {
    void onActivated();
}
