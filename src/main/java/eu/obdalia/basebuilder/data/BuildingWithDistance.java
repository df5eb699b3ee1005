package eu.obdalia.basebuilder.data;

/**
 * A building together with its distance.
 */
public class BuildingWithDistance {
	/**
	 * Plain holder with public, mutable fields; nothing is checked on construction.
	 */
	public BuildingWithDistance(Building b, double distance) {
		super();
		this.b = b;
		this.distance = distance;
	}
	public Building b;
	public double distance;
}
