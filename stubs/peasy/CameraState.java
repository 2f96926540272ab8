/* Stand-in for the PeasyCam library, which no registry here serves: a camera's rotation, look-at point and distance. */
package peasy;

import org.apache.commons.math.geometry.Rotation;
import org.apache.commons.math.geometry.Vector3D;

public class CameraState {
  final Rotation rotation;
  final Vector3D center;
  final double distance;

  public CameraState(Rotation rotation, Vector3D center, double distance) {
    this.rotation = rotation;
    this.center = center;
    this.distance = distance;
  }
}
