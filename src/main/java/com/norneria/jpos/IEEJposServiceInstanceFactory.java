/*
 * Creates JavaPOS service objects from the class named in a configuration entry's 'serviceClass'
 * property, and keeps one instance per class name in a static table. A later request for the same
 * class name returns the cached object with its entry replaced by the new one. Logical devices
 * that name the same class therefore share one DeviceService and all its state.
 */
package com.norneria.jpos;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class IEEJposServiceInstanceFactory implements JposServiceInstanceFactory {
    private static Hashtable services = new Hashtable();

    public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) throws JposException {
        JposServiceInstance service;
        DeviceService deviceService = null;

        // Without this property there is no class to load, so the method throws JPOS_E_NOSERVICE
        // at once.
        if (!jposEntry.hasPropertyWithName("serviceClass")) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property");
        }
        String serviceClassName = (String) jposEntry.getPropertyValue("serviceClass");
        service = (JposServiceInstance) services.get(serviceClassName);
        if (service != null) {
            deviceService = (DeviceService) service;
            deviceService.setJposEntry(jposEntry);
        } else {
            // The class needs a public no-argument constructor and must be a DeviceService. If
            // loading, construction or the cast fails, the error is rethrown as JPOS_E_NOSERVICE
            // with the original exception as its cause.
            try {
                Class serviceClass = Class.forName(serviceClassName);
                Constructor serviceConstructor = serviceClass.getConstructor();
                service = (JposServiceInstance) serviceConstructor.newInstance();
                services.put(serviceClassName, service);
                deviceService = (DeviceService) service;
                deviceService.setJposEntry(jposEntry);
            } catch (Exception e) {
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance!", e);
            }
        }
        return service;
    }
}
