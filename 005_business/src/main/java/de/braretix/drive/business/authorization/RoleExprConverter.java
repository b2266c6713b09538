/*
 * Turns role expression strings into boolean expressions over Role, either through the shared
 * function instance or through the static parse.
 */
package de.braretix.drive.business.authorization;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.ornot.BoolExpr;
import de.braretix.ornot.BoolExprParseException;
import de.braretix.ornot.BoolExprParserUtil;
import de.braretix.ornot.BoolExprs;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public final class RoleExprConverter extends NullPermeableFunction<String, BoolExpr<Role>> {

	public static final RoleExprConverter INSTANCE = new RoleExprConverter();

	private static final Logger LOG = LoggerFactory.getLogger(RoleExprConverter.class);

	private RoleExprConverter() {
	}

	@Override
	protected BoolExpr<Role> applySafe(String input) {
		return parse(input);
	}

	@Nonnull
	public static BoolExpr<Role> parse(String expr) {
		try {
			// Each variable name in the string becomes a Role through Role.valueOf.
			return BoolExprParserUtil.parse(expr, name -> Role.valueOf(name));
		} catch (BoolExprParseException e) {
			// A parse failure is logged together with the offending text, and the constant false
			// is returned, so any check built on that expression denies.
			LOG.error("Could not parse role expression: " + expr, e);
			// if something is wrong with role expressions, no-one should be able to see items
			return BoolExprs.falseExpr();
		}
	}
}
