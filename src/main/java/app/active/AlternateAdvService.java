package app.active;

/**
 * Activation type 2.
 */
final class AlternateAdvService extends DefaultAdvService {
}
