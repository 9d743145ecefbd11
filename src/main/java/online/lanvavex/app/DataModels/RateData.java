package online.lanvavex.app.DataModels;

/**
 * What per-minute rates and rate packs have in common: id, name and up to five lines describing
 * the rate.
 */
public class RateData {
    public String id;
    public String name;
    public Lines lines;

    public static class Lines {
        public String line1;
        public String line2;
        public String line3;
        public String line4;
        public String line5;
    }
}
