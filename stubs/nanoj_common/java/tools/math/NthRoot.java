// Stand-in for the nanoj_common library's NthRoot, which no registry serves.
// Written from its callers in syvelin; only the members they call.
package nanoj_common.java.tools.math;

public class NthRoot {

    public static double nthRoot(int n, double x) {
        return Math.pow(x, 1.0 / n);
    }
}
