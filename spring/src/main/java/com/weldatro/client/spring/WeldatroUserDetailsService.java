package com.weldatro.client.spring;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Implementers must also supply loadUserByUsername, which is inherited from UserDetailsService.
 */
@SuppressWarnings("deprecation")
public interface WeldatroUserDetailsService extends UserDetailsService {
    
	/**
	 * Based on Weldatro assertion data prepare a <code>UserDetails</code> object.
	 * 
	 * @param credential Weldatro assertion data
	 * @return fully populated user object
	 */
	UserDetails loadUser(WeldatroUserDetails credential);

}
