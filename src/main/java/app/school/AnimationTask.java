/*
 * Called after each step of a scroll animation with the step's three ratios.
 */
package app.school;

public interface AnimationTask {
    void onStep(float ratioX, float ratioY, float ratioZ);
}
