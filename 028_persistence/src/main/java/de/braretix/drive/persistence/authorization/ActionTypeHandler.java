/*
 * Stores Action values, including the static and subtype kinds, as strings. Writing uses toString
 * and reading parses with Action.fromString, so fromString must accept every string toString
 * yields.
 */
package de.braretix.drive.persistence.authorization;

import de.braretix.drive.common.authorization.model.Action;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.authorization.model.SubtypeAction;
import de.braretix.toolbox.mybatis.type.StringBasedTypeHandler;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.ibatis.type.MappedTypes;

@MappedTypes({Action.class, StaticAction.class, SubtypeAction.class})
@ParametersAreNonnullByDefault
public class ActionTypeHandler extends StringBasedTypeHandler<Action>
{
  public ActionTypeHandler()
  {
    super(Action::fromString, Object::toString);
  }
}
