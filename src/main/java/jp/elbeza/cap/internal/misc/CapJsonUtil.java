/*
 * Converts between JSON text and Java objects with Jackson, building a new ObjectMapper for each
 * call; both methods print any failure and rethrow it.
 */
package jp.elbeza.cap.internal.misc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.util.Map;

public class CapJsonUtil {

	public static Map<String, Object> parse(String json) throws Exception {
		try {
			ObjectMapper mapper = new ObjectMapper();
            // Lets raw control characters such as tabs or newlines inside string values parse
            // instead of failing.
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);// 文字列中の不正文字でのエラーを無視するオプション
            return mapper.readValue(json, new TypeReference<Map<String, Object>>(){});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static String stringify(Object object) throws Exception {
		StringWriter sw = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			sw = new StringWriter();
			JsonGenerator generator = mapper.getFactory()
					.createGenerator(sw);
			mapper.writeValue(generator, object);
			// Flushing the generator first makes sure its buffered output is in the writer before
			// toString reads it.
			generator.flush();
			sw.flush();
			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if ( sw != null )
				try {
					sw.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
		}
	}
}
