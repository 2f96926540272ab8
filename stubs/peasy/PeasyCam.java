/*
 * Stand-in for the PeasyCam library, which no registry here serves. Written from the sketch's
 * calls, with only the members it uses: a camera that looks at a point from a distance under a
 * rotation, shown in every frame, and a HUD for drawing in screen pixels. No mouse control.
 */
package peasy;

import processing.core.PApplet;
import processing.core.PConstants;

import org.apache.commons.math.geometry.Rotation;
import org.apache.commons.math.geometry.Vector3D;

public class PeasyCam {
  private final PApplet p;
  private Rotation rotation = Rotation.IDENTITY;
  private Vector3D center = Vector3D.ZERO;
  private double distance;

  /** Looks at the origin from the given distance. */
  public PeasyCam(PApplet p, double distance) {
    this.p = p;
    this.distance = distance;
    p.registerMethod("pre", this);
  }

  public void setResetOnDoubleClick(boolean reset) {}

  /**
   * Ignored: this stub never handles the mouse, unlike PeasyCam, where false turns its mouse
   * control off.
   */
  public void setMouseControlled(boolean controlled) {}

  public float[] getLookAt() {
    return floats(center);
  }

  public float[] getPosition() {
    return floats(center.add(rotation.applyTo(new Vector3D(0, 0, distance))));
  }

  public double getDistance() {
    return distance;
  }

  /** The state is shown at once, whatever the duration. */
  public void setState(CameraState state, long animationMillis) {
    rotation = state.rotation;
    center = state.center;
    distance = state.distance;
    pre();
  }

  /** Makes the state the sketch's camera, at the start of every frame and on each new state. */
  public void pre() {
    float[] eye = getPosition();
    Vector3D up = rotation.applyTo(Vector3D.PLUS_J);
    p.camera(eye[0], eye[1], eye[2], (float) center.getX(), (float) center.getY(), (float) center.getZ(),
             (float) up.getX(), (float) up.getY(), (float) up.getZ());
  }

  /** Until endHUD, drawing is in screen pixels over the scene, facing the viewer. */
  public void beginHUD() {
    p.pushMatrix();
    p.camera();
    p.hint(PConstants.DISABLE_DEPTH_TEST);
    p.normal(0, 0, 1);
  }

  /** Brings back the camera and the depth test. */
  public void endHUD() {
    p.hint(PConstants.ENABLE_DEPTH_TEST);
    p.popMatrix();
  }

  private static float[] floats(Vector3D v) {
    return new float[] { (float) v.getX(), (float) v.getY(), (float) v.getZ() };
  }
}
