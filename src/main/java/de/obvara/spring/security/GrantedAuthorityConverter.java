package de.obvara.spring.security;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Converts a role or authority name to a {@link GrantedAuthority}.
 */
public class GrantedAuthorityConverter implements Converter<String, GrantedAuthority> {

	@Override
	public GrantedAuthority convert(String source) {
		return new SimpleGrantedAuthority(source);
	}
}
