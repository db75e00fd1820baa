/*
 * A Serializable user record with an id, email and name. The tests write one as the legacy
 * current_user value.
 */
package k6;

import java.io.Serializable;

public class d_2 implements Serializable {
  public String id;
  public String email;
  public String name;
}
