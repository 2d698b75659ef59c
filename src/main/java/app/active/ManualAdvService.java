package app.active;

/**
 * Activation type 3: AppActiveManager.startUpload leaves activate() to the app.
 */
final class ManualAdvService extends DefaultAdvService {
}
