/*
 * Compares per-site methylation between two samples and writes the sites whose counts disagree
 * beyond a probability cutoff. Command-line flags fill static fields with the input files,
 * coverage bounds, cutoff and output prefix. main then builds a table of binomial coefficients up
 * to the maximum coverage, and callDMRs needs that table before it runs. Each input becomes a map
 * from location to methylated and total counts. For locations found in both samples, each sample's
 * count is scored under a binomial model that uses the other sample's estimated rate, and lines
 * passing the cutoff are written to one file.
 */
package src.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DMR detection based on binomial probability estimates of per-site
 * methylation in two samples
 */
public class DMRCaller {

    /**
     * Maps a coverage n to an array of C(n,k) for k from 0 to n; it stays null until
     * initBinoCoeffs runs, so main must call that before callDMRs.
     */
    private static Map<Integer, double[]> _binoCoeffs = null;

    private static String _fileName1 = null;

    private static String _fileName2 = null;

    private static String _outFileName;

    /**
     * Inclusive upper coverage bound; it also sizes the coefficient table, so sites above it are
     * dropped on reading and are never looked up.
     */
    private static int _maxCov = 50;

    private static int _minCov = 3;

    private static double _pcutoff = .01;

    /**
     * Each recognized flag takes the following argument as its value, and other tokens are passed
     * over. Values land in static fields, so all instances share them.
     */
    public DMRCaller(String[] args) {

        for (int i = 0; i < args.length; i++) {

            if (args[i].equals("-1")) {

                _fileName1 = args[i + 1];

            } else if (args[i].equals("-2")) {

                _fileName2 = args[i + 1];

            } else if (args[i].equals("-maxCov")) {

                _maxCov = Integer.parseInt(args[i + 1]);

            } else if (args[i].equals("-minCov")) {

                _minCov = Integer.parseInt(args[i + 1]);

            } else if (args[i].equals("-pval")) {

                _pcutoff = Double.parseDouble(args[i + 1]);

            } else if (args[i].equals("-out")) {

                _outFileName = args[i + 1];
                // getAbsoluteFile resolves a bare name such as "res" against the working
                // directory, so the parent check applies to that directory.
                File parent = new File(_outFileName).getAbsoluteFile().getParentFile();
                if (parent == null || !parent.exists()) {
                    System.out.println("Can't access / write into directory " + _outFileName);
                    System.exit(-1);
                }
            }
        }
    }

    public static void main(String[] args) {

        DMRCaller dmrc = new DMRCaller(args);
        // Fills the table for coverages 1 through _maxCov, matching the range readData keeps.
        dmrc.initBinoCoeffs(_maxCov);
        System.out.println(dmrc.callDMRs());
    }

    private int callDMRs() {

        List<String> DMRs = new ArrayList<String>();

        Map<String, int[]> _data1 = readData(_fileName1, _minCov, _maxCov);

        Map<String, int[]> _data2 = readData(_fileName2, _minCov, _maxCov);

        String loc = null;

        int[] fmrc1 = null, fmrc2 = null;

        double p1, p2;
        int sign;

        int test = 0;

        // Only locations of the first sample drive the loop, so sites found only in the second are
        // never compared.
        for (Iterator<String> it = _data1.keySet().iterator(); it.hasNext();) {

            loc = it.next();
            fmrc2 = _data2.get(loc);

            System.out.println(loc);

            if (fmrc2 != null) {

                // Counts every site present in both samples, whether or not it passes the cutoff;
                // this count names the output file and is the value returned.
                test++;

                fmrc1 = _data1.get(loc);

                // get 0<q<1, i.e. probability that a cytosine is methylated
                double q1 = (double) Math.max(1, fmrc1[0]) / fmrc1[1];
                // The clamp keeps q within [1/n, 1-1/n], so a rate of 0 or 1 cannot make every
                // differing count impossible. For example, 0 of 10 gives 0.1, while 10 of 10 gives
                // 1.0 and is clamped to 0.9.
                q1 = Math.min(q1, 1 - (1d / fmrc1[1]));

                double q2 = (double) Math.max(1, fmrc2[0]) / fmrc2[1];
                q2 = Math.min(q2, 1 - (1d / fmrc2[1]));

                try {

                    // p2 is the binomial probability of sample 2's methylated count at its
                    // coverage if its rate were q1, and p1 swaps the roles of the samples.
                    p2 = _binoCoeffs.get(fmrc2[1])[fmrc2[0]] * Math.pow(q1, fmrc2[0])
                            * Math.pow(1 - q1, fmrc2[1] - fmrc2[0]);

                    p1 = _binoCoeffs.get(fmrc1[1])[fmrc1[0]] * Math.pow(q2, fmrc1[0])
                            * Math.pow(1 - q2, fmrc1[1] - fmrc1[0]);

                    // Because the larger value is tested, a site passes only when both directions
                    // are improbable.
                    double p = Math.max(p1, p2);

                    // 1 means sample 1 has the higher estimated rate; ties give -1.
                    sign = q1 > q2 ? 1 : -1;

                    // Only sites whose larger probability is below -pval are written.
                    if (p < _pcutoff)
                    DMRs.add(loc.concat("\t") // location
                            // /position
                            .concat(String.valueOf(fmrc1[0])).concat("\t") // sample
                                    // 1
                                    // cov
                                    // methylated
                                    // cytosines
                            .concat(String.valueOf(fmrc1[1])).concat("\t") // sample
                                    // 1
                                    // cov
                                    // toal
                                    // cytosines
                            .concat(String.valueOf(fmrc2[0])).concat("\t") // sample
                                    // 2
                                    // cov
                                    // methylated
                                    // cytosines
                            .concat(String.valueOf(fmrc2[1])).concat("\t") // sample
                                    // 2
                                    // cov
                                    // toal
                                    // cytosines
                            .concat(String.valueOf(p1)).concat("\t") // P-value
                                    // for
                                    // sample
                                    // 1
                                    // hypmeth
                            .concat(String.valueOf(p2)).concat("\t") // P-value
                                    // for
                                    // sample
                                    // 2
                                    // hypmeth
                            .concat(String.valueOf(sign))
                                    .concat("\n"));
                } catch (ArrayIndexOutOfBoundsException e) {
                    // An index past the coefficient array, as when a frequency above 1 makes the
                    // count exceed the coverage, ends here. The site is then logged with sample
                    // 2's counts and left out of the results.
                    e.printStackTrace();
                    System.out.println(fmrc2[0] + "\t" + fmrc2[1]);
                }
            }
        }

        PrintWriter pw = null;

        try {

            // The name is the prefix plus ".cpg." plus the shared-site count, so "res" with 1200
            // shared sites gives "res.cpg.1200".
            pw = new PrintWriter(new FileWriter(_outFileName.concat(".cpg.").concat(String.valueOf(test))));

            for (Iterator<String> it1 = DMRs.iterator(); it1.hasNext();) {

                // Each record already ends in a newline, so records are written back to back.
                pw.write(it1.next());
            }

            pw.close();

            return test;

        } catch (IOException e) {

            e.printStackTrace();
        }

        return test;
    }

    /**
     * Read methylation data for individual samples
     */
    private Map<String, int[]> readData(String fileName, int minCov, int maxCov) {

        Map<String, int[]> data = new HashMap<String, int[]>();

        BufferedReader br = null;

        String[] temp = null;

        String line = null;

        // An unreadable file yields an empty map, so callDMRs compares nothing and writes an empty
        // file.
        if (new File(fileName).canRead()) {

            try {

                br = new BufferedReader(new FileReader(fileName));

                while ((line = br.readLine()) != null) {

                    // Expected columns are location, coverage, and methylation frequency as a
                    // fraction.
                    temp = line.trim().split("\t");

                    // coverage filter between min and max coverage
                    int rc = Integer.parseInt(temp[1]);
                    if (rc >= _minCov && rc <= _maxCov) {
                        // A repeated location replaces the earlier entry. The count is the
                        // frequency times the coverage, rounded, so 0.37 at coverage 10 becomes 4.
                        data.put(temp[0], new int[] {
                                // methylated count from frequency and cov
                                (int) Math.round(Double.parseDouble(temp[2]) * rc),
                                // cov
                                rc });
                    }
                }

                br.close();

                return data;
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Initializing an array for the binomial coefficients up to some n=< maxN
     *
     * @param maxN
     */
    private void initBinoCoeffs(int maxN) {

        _binoCoeffs = new HashMap<Integer, double[]>();

        double[] coeffs = null;

        int ne = 1;

        for (int n = 1; n <= maxN; n++) {

            coeffs = new double[n + 1];
            // ne is n/2 rounded up, so n=5 gives 3 and n=4 gives 2.
            ne = (int) (n / 2f + 0.5);

            for (int k = 0; k <= ne; k++) {
                coeffs[k] = binoCoeff(n, k);
            }
            for (int k = ne + 1; k <= n; k++) {
                // The upper half is mirrored from C(n,k)=C(n,n-k); for n=5, coeffs[4] takes
                // coeffs[1], which is 5.
                coeffs[k] = coeffs[n - k];
            }
            _binoCoeffs.put(n, coeffs);
        }
    }

    /**
     * The Binominal Coefficient
     *
     * @param n
     * @param r
     */
    public static double binoCoeff(int n, int r) {

        double t = 1;
        int m = n - r;
        // Using the larger of r and n-r as the bound leaves only min(r, n-r) loop steps.
        if (r < m) {
            r = m;
        }

        for (int i = n, j = 1; i > r; i--, j++) {
            // t is then a product of j consecutive integers over j!. For n=5 and r=2: 5/1 gives 5,
            // then 5*4/2 gives 10. A double holds it past the long range, for coverages above 60.
            t = t * i / j;
        }
        return t;
    }
}
