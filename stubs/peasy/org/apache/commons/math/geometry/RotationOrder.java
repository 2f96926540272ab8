/* Stand-in for the PeasyCam library, which no registry here serves: its rotation orders, as commons-math's. */
package peasy.org.apache.commons.math.geometry;

public final class RotationOrder {
  public static final RotationOrder YXZ = new RotationOrder(org.apache.commons.math.geometry.RotationOrder.YXZ);

  final org.apache.commons.math.geometry.RotationOrder order;

  private RotationOrder(org.apache.commons.math.geometry.RotationOrder order) {
    this.order = order;
  }
}
