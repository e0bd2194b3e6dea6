// Stand-in for the Cosmic host's PackageDataListener: hears list cells being shown.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
