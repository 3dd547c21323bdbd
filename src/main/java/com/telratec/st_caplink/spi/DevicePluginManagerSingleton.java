/*
 * Discovers device plugins with Java's ServiceLoader, keys each one by its device name, and gives
 * each a communication interface built from its "pluginProvider.<name>.com" property. getInstance
 * creates the shared instance on first use and loads plugins whenever the map is still empty, so
 * when nothing was found it scans again on every call. Name lookup, the full name list and the
 * list filtered by each plugin's "showSteps" property all read that one map.
 */
package com.telratec.st_caplink.spi;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.communication.InterProcessPipe;
import com.telratec.st_caplink.communication.SerialCom;
import com.telratec.st_caplink.communication.TCP_IPCom;
import com.telratec.st_caplink.communication.USBCom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevicePluginManagerSingleton {
	private final static transient Logger log = LoggerFactory.getLogger(DevicePluginManagerSingleton.class);
	/**
	 * Keyed by getDeviceName; a later plugin reporting the same name replaces the earlier entry.
	 */
	private final Map<String, DevicePluginProvider> devicePluginProviderMap = new HashMap<>();
	private static DevicePluginManagerSingleton deviceModuleManager;
	
	public static DevicePluginManagerSingleton getInstance() {
		if(null == deviceModuleManager) {
			deviceModuleManager = new DevicePluginManagerSingleton();
		}
		// An empty map means nothing has been loaded yet, or the last scan found nothing, so
		// loading runs again.
		if(deviceModuleManager.devicePluginProviderMap.size()==0) {
			deviceModuleManager.loadDevicePlugins();
		}
		return deviceModuleManager;
	}
	
	public void loadDevicePlugins() {
		ServiceLoader<DevicePluginProvider> tempLoader=ServiceLoader.load(DevicePluginProvider.class);
		Iterator<DevicePluginProvider> tempIterator = tempLoader.iterator();
		log.info("The following device plugins were discovered: ");
		while (tempIterator.hasNext()) {
				// An Exception while registering one provider is printed, and the loop moves on to
				// the next provider.
				try {
					DevicePluginProvider tempDevicePluginProvider = tempIterator.next();
					// The plugin is stored before its interface is set up, so it stays listed even
					// when no communication settings exist.
					devicePluginProviderMap.put(tempDevicePluginProvider.getDeviceName(), tempDevicePluginProvider);
					initDeviceCommunication(tempDevicePluginProvider);
					log.info(tempDevicePluginProvider.getDeviceName() + " - Plugin-Version: " + tempDevicePluginProvider.getPluginVersion());
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	 }
	
	//Init Interface selected in the Properties
	private void initDeviceCommunication(DevicePluginProvider pluginProvider ) {
		try {
			// A missing property makes get return null and toString throw; that, a short field
			// list or a bad number all end in the warning below. For "TCP/IP;5000;x;y", index 3
			// ("y") is the first constructor argument and 5000 is the second.
			String comProperty = ST_Caplink.getTheProps().get("pluginProvider." + pluginProvider.getDeviceName()+ ".com").toString();
			String[] parameters = comProperty.split(";");
			// Serial needs at least six fields: index 2 is parsed as an int and index 5 as a long.
			// A type matching none of the four branches leaves the interface unset and logs
			// nothing.
			if(parameters[0].equals("Serial") && parameters.length>5) {
				pluginProvider.setSelectedInterface(new SerialCom(parameters[1],Integer.parseInt(parameters[2]),parameters[3],parameters[4],Long.parseLong(parameters[5])));
			}else if(parameters[0].equals("TCP/IP") && parameters.length>0) {
				pluginProvider.setSelectedInterface(new TCP_IPCom(parameters[3],Integer.parseInt(parameters[1])));
			} else if(parameters[0].equals("USB") && parameters.length>0) {
				pluginProvider.setSelectedInterface(new USBCom());
			}else if(parameters[0].equals("Interprocess Pipe") && parameters.length>0) {
				pluginProvider.setSelectedInterface(new InterProcessPipe(parameters[1],parameters[2]));
			}
		}catch(Exception e) {
			log.warn("No communication settings found for: " + pluginProvider.getDeviceName());
		}
	}
	
	
	/**
	 * Returns a copy, so callers cannot change the map's keys; the order follows the HashMap and
	 * is not fixed.
	 */
	public List<String> getDevicePluginNames(){
		return new ArrayList<String>(devicePluginProviderMap.keySet());
	}
	
	public List<String> getActiveDevicePluginNames(){
		List<String> activePlugins = new ArrayList<>();
		for(String pluginName : getDevicePluginNames()){

			Object val = ST_Caplink.getTheProps().get("pluginProvider." + pluginName + ".showSteps");
			String showStepsProp = val != null ? String.valueOf(val) : null;


			// A missing property or "true" in any case counts as active; any other value, such as
			// "false", hides the plugin.
			if(showStepsProp == null || showStepsProp.equalsIgnoreCase("true") ) {
				activePlugins.add(pluginName);
			}
		}
		return activePlugins;
	}
	
	/**
	 * Returns null when no plugin has that name.
	 */
	public DevicePluginProvider getDevicePluginByName(String name) {
		return devicePluginProviderMap.get(name);
	}
	

}
