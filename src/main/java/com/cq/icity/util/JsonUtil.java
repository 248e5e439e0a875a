/*
 * Serializes any object to a JSON string through one shared Jackson ObjectMapper created when the
 * class loads.
 */
package com.cq.icity.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * 对象转 JSON 字符串，出错时返回 null
	 */
	public static String bean2Json(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			// Callers have to handle null, which marks a failed serialization.
			return null;
		}
	}
}
