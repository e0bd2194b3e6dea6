/*
 * Splits a data center's dm list into ordered segments, calling sortDcDms once per segment. The
 * segments come in this order: bos-kddm-core, bos-core, bos-open and bos-base, then a bos,mc
 * segment that passes those four names as the second argument. Segments that come back empty are
 * dropped.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.mode.DM;

public class SelfDMComparator extends DMComparator {


    @Override
    public List<List<DM>> oderDcDms(List<DM> dcDM) {
        List<List<DM>> allSegDms = new ArrayList<>();
        // core
        allSegDms.add(sortDcDms(dcDM,"bos-kddm-core",null));
        allSegDms.add(sortDcDms(dcDM,"bos-core",null));
        allSegDms.add(sortDcDms(dcDM,"bos-open",null));
        allSegDms.add(sortDcDms(dcDM,"bos-base",null));
        allSegDms.add(sortDcDms(dcDM,"bos,mc","bos-kddm-core,bos-core,bos-open,bos-base"));
        // Removal keeps the order of the remaining segments; with no bos-open entries, for
        // example, four segments are left.
        allSegDms.removeIf(List::isEmpty);
        return allSegDms;
    }

}
