/*
 * Registers each Spring bean that is a version update processor with the version service as the
 * bean passes through post-processing, so processors need no registration code of their own.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.server.business.DriveVersionService;
import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DriveVersionUpdateBeanPostProcessor implements BeanPostProcessor
{
	private final DriveVersionService _driveVersionService;
	
	
	
	@Autowired
	public DriveVersionUpdateBeanPostProcessor(DriveVersionService driveVersionService)
	{
		_driveVersionService = driveVersionService;
	}
	
	
	
	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName)
	{
		// Registration happens before the bean's init callbacks; every bean is returned unchanged,
		// so this post-processor never wraps or replaces one.
		if (bean instanceof DriveVersionUpdateProcessor)
		{
			((DriveVersionUpdateProcessor) bean).register(_driveVersionService);
		}
		return bean;
	}
	
	
	
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
	{
		return bean;
	}
	
}
