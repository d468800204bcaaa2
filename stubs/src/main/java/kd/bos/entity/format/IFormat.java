/* Stand-in for the host platform's formatter of one format kind. */
package kd.bos.entity.format;

import java.text.Format;

public interface IFormat {
    Format getFormat(FormatObject formatObject);
}
