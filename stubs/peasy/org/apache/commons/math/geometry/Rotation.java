/* Stand-in for the PeasyCam library, which no registry here serves: its rotation, done by commons-math. */
package peasy.org.apache.commons.math.geometry;

public class Rotation extends org.apache.commons.math.geometry.Rotation {
  public Rotation(RotationOrder order, double alpha1, double alpha2, double alpha3) {
    super(order.order, alpha1, alpha2, alpha3);
  }
}
