package online.lanvavex.app.DataModels;

/**
 * A pack of minutes and kilometres bought at once. Amounts are in kopecks, distances in km.
 */
public class RatePackData extends RateData {
    public int costInKops;
    public int minutesIncluded;
    public int runIncluded;
    public int overrunCostPerKm;
    public String CostFormmated;
    public String OverrunCostPerKmFormmatted;
}
