// The key each guarded method of RouteGame checks: entry i matches RouteGame.guardKey<i>.
public final class GuardTable {
    public static final int[] keys = {15513, 99, 38903, 61900, 40845, 15513, 21848, 2141};
}
