// Stand-in for Sable's bezier curve function: control points (x, y), evaluated with de Casteljau along x's span.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.List;
import org.joml.Vector2d;
import org.joml.Vector2dc;

public class BezierResourceFunction {
    private final List<Vector2dc> points;

    public BezierResourceFunction(List<? extends Vector2dc> points) {
        this.points = List.copyOf(points);
    }

    public List<Vector2dc> getPoints() {
        return points;
    }

    public double evaluateFunction(double x) {
        if (points.isEmpty()) return 0.0;
        if (points.size() == 1) return points.getFirst().y();
        double x0 = points.getFirst().x(), x1 = points.getLast().x();
        double t = x1 == x0 ? 0.0 : Math.clamp((x - x0) / (x1 - x0), 0.0, 1.0);
        Vector2d[] work = new Vector2d[points.size()];
        for (int i = 0; i < work.length; i++) work[i] = new Vector2d(points.get(i));
        for (int n = work.length - 1; n > 0; n--)
            for (int i = 0; i < n; i++) work[i].lerp(work[i + 1], t);
        return work[0].y;
    }
}
