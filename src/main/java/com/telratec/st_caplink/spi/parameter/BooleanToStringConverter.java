package com.telratec.st_caplink.spi.parameter;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores a boolean flag in a VARCHAR(2) column as "1" or "0". NULL, as left in rows written
 * before a column was added, reads as false.
 */
@Converter
public class BooleanToStringConverter implements AttributeConverter<Boolean, String> {

	@Override
	public String convertToDatabaseColumn(Boolean value) {
		return Boolean.TRUE.equals(value) ? "1" : "0";
	}

	@Override
	public Boolean convertToEntityAttribute(String dbData) {
		return "1".equals(dbData);
	}
}
