/* Stand-in for the PeasyCam library, which no registry here serves: its vector, done by commons-math. */
package peasy.org.apache.commons.math.geometry;

public class Vector3D extends org.apache.commons.math.geometry.Vector3D {
  public Vector3D(double x, double y, double z) {
    super(x, y, z);
  }
}
