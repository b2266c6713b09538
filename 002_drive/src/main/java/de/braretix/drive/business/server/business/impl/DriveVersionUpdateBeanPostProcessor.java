/*
 * Hooks into Spring bean creation so that every DriveVersionUpdateProcessor bean registers itself
 * with the version service before its init callbacks run. All other beans pass through unchanged.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.server.business.DriveVersionService;
import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Service;

@Service
public class DriveVersionUpdateBeanPostProcessor implements BeanPostProcessor {

    private final DriveVersionService _driveVersionService;

    @Autowired
    public DriveVersionUpdateBeanPostProcessor(final DriveVersionService driveVersionService) {
        _driveVersionService = driveVersionService;
    }

    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) {
        // Registration goes through the processor's own register method, which by default calls
        // DriveVersionService.register. The same bean instance is returned, not a replacement.
        if(bean instanceof DriveVersionUpdateProcessor) {
            ((DriveVersionUpdateProcessor)bean).register(_driveVersionService);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) {
        // nothing to do here
        return bean;
    }
}
