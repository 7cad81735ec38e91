/*
 * Holds a money amount as a long in raw units with four implied decimal places, so raw 12345 is
 * 1.2345 dollars. The factory methods hand out the shared ZERO for a raw 0 and otherwise allocate,
 * and every arithmetic method returns a new instance built from raw units. Parsing and display go
 * through three US-locale DecimalFormat instances, each built on first use, that round to two
 * places half-even. BigDecimal views of the raw value are cached per instance on first use, and a
 * Parcel carries only the raw long.
 */
package com.drabelor.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents a monetary amount with four places of precision.
 */
public class SFAmount implements Parcelable, Comparable<SFAmount> {

	/**
	 * The single instance for raw 0, which the factories return instead of allocating.
	 */
	private static final SFAmount ZERO = new SFAmount(0);

	/**
	 * The number of fraction digits used by every formatter and by getDollars.
	 */
	private static final int DECIMALS = 2;
	/**
	 * Rounds ties to the even digit: raw 50 is 0.005 and becomes 0.00, while raw 150 is 0.015 and
	 * becomes 0.02.
	 */
	private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_EVEN;

	/**
	 * Raw units per dollar.
	 */
	private static final BigDecimal LONG_TO_DOLLARS_DIVISOR = new BigDecimal(10_000);
	/**
	 * Raw units per cent, so raw 12345 is 123.45 cents before rounding.
	 */
	private static final BigDecimal LONG_TO_CENTS_DIVISOR = new BigDecimal(100);

	/**
	 * These HTML prefixes are rendered by Html.fromHtml as a smaller, raised dollar sign, with the
	 * minus sign inside the superscript for negatives.
	 */
	private static final String CURRENCY_SUPERSCRIPT_POSITIVE = "<sup><small><small>$</small></small></sup>";
	private static final String CURRENCY_SUPERSCRIPT_NEGATIVE = "<sup><small><small>-$</small></small></sup>";
	/**
	 * Spoken forms used by getContentDescription.
	 */
	private static final String TTS_NEGATIVE_PREFIX = "negative $";
	private static final String TTS_ZERO_DOLLARS = "zero dollars";

	/**
	 * Each formatter stays null until its getter first builds it, and that one instance is then
	 * reused for all formatting and parsing.
	 */
	private static DecimalFormat sNumberFormatterWithoutCurrencySymbol;
	private static DecimalFormat sNumberFormatterWithCurrencySymbol;
	private static DecimalFormat sNumberFormatterWithSuperscriptCurrencySymbol;

	/**
	 * Value with four implied decimal places.
	 */
	private long mRawAmount = 0;

	/**
	 * Values derived from the raw amount and filled on first use. Only the constructor sets the
	 * raw amount, so a cached value stays valid.
	 */
	private BigDecimal mAmount;
	private BigDecimal mDollars;
	private BigDecimal mCents;

	/**
	 * Only the factories and ZERO call this constructor, which lets them reuse ZERO for every raw
	 * 0.
	 */
	private SFAmount(long amount) {
		mRawAmount = amount;
	}

	/**
	 * Defensive copy of {@code amount}.
	 *
	 * @param amount The source amount to copy from.
	 * @return A non-null defensive copy of {@code amount}
	 */
	public static SFAmount copy(SFAmount amount) {
		// Only an exact raw zero returns ZERO here, so a sub-cent amount such as raw 40 (0.004
		// dollars) keeps its raw value.
		if (amount == null || amount.isZero()) {
			return ZERO;
		}

		// Builds a new instance from the raw value rather than returning the argument.
		return valueOf(amount.getRaw());
	}

	public static SFAmount getZero() {
		return ZERO;
	}

	public static SFAmount valueOf(long value) {
		return (value != 0 ? new SFAmount(value) : ZERO);
	}

	public static SFAmount valueOfCents(long value) {
		// Converts cents to raw units, so 250 cents becomes raw 25000, which formats as 2.50.
		return (value != 0 ? new SFAmount(value * 100) : ZERO);
	}

	/**
	 * Parses {@code amount} using the number formatter without a currency symbol.
	 *
	 * @param amount Amount to parse.
	 * @throws java.text.ParseException
	 */
	public static SFAmount parse(final CharSequence amount) throws ParseException {
		return parse(amount, getNumberFormatter());
	}

	/**
	 * Parses {@code amount} using the currency formatter.
	 *
	 * @param amount Currency formatted amount to parse.
	 */
	public static SFAmount parseCurrency(final CharSequence amount) throws ParseException {
		return parse(amount, getCurrencyFormatter());
	}

	private static SFAmount parse(final CharSequence amount, final DecimalFormat formatter)
			throws ParseException {
		// Each formatter has setParseBigDecimal(true), so parse returns a BigDecimal, which this
		// cast relies on. If no number can be read at the start of the text, parse throws
		// ParseException.
		BigDecimal big = (BigDecimal) formatter.parse(amount.toString());
		// Scales dollars to raw units and drops any further fraction toward zero: 12.34 becomes
		// 123400, and 1.23456 becomes 12345.6 and then 12345.
		return valueOf(big.multiply(LONG_TO_DOLLARS_DIVISOR).longValue());
	}

	/**
	 * Gets the initialized formatter for parsing and formatting an amount with the
	 * currency symbol.
	 */
	public static synchronized DecimalFormat getCurrencyFormatter() {
		if (sNumberFormatterWithCurrencySymbol == null) {
			synchronized (SFAmount.class) {
				if (sNumberFormatterWithCurrencySymbol == null) {
					// Grouping and exactly two fraction digits make 1234.5 format as $1,234.50.
					// The explicit negative prefix and empty suffix produce -$1,234.50 whatever
					// the locale's own negative pattern is.
					sNumberFormatterWithCurrencySymbol = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.US);
					sNumberFormatterWithCurrencySymbol.setParseBigDecimal(true);
					sNumberFormatterWithCurrencySymbol.setGroupingUsed(true);
					sNumberFormatterWithCurrencySymbol.setMinimumFractionDigits(DECIMALS);
					sNumberFormatterWithCurrencySymbol.setMaximumFractionDigits(DECIMALS);
					sNumberFormatterWithCurrencySymbol.setMinimumIntegerDigits(1);
					sNumberFormatterWithCurrencySymbol.setRoundingMode(ROUNDING_MODE);
					sNumberFormatterWithCurrencySymbol.setNegativePrefix("-$");
					sNumberFormatterWithCurrencySymbol.setNegativeSuffix("");
				}
			}
		}

		return sNumberFormatterWithCurrencySymbol;
	}

	/**
	 * Gets the initialized number formatter for parsing and formatting an amount without the
	 * currency symbol.
	 */
	public static synchronized DecimalFormat getNumberFormatter() {
		if (sNumberFormatterWithoutCurrencySymbol == null) {
			synchronized (SFAmount.class) {
				if (sNumberFormatterWithoutCurrencySymbol == null) {
					// Formats the same way as the currency formatter but without the symbol:
					// 1,234.50 and -1,234.50.
					sNumberFormatterWithoutCurrencySymbol = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
					sNumberFormatterWithoutCurrencySymbol.setParseBigDecimal(true);
					sNumberFormatterWithoutCurrencySymbol.setGroupingUsed(true);
					sNumberFormatterWithoutCurrencySymbol.setMinimumFractionDigits(DECIMALS);
					sNumberFormatterWithoutCurrencySymbol.setMaximumFractionDigits(DECIMALS);
					sNumberFormatterWithoutCurrencySymbol.setMinimumIntegerDigits(1);
					sNumberFormatterWithoutCurrencySymbol.setRoundingMode(ROUNDING_MODE);
					sNumberFormatterWithoutCurrencySymbol.setNegativePrefix("-");
					sNumberFormatterWithoutCurrencySymbol.setNegativeSuffix("");
				}
			}
		}

		return sNumberFormatterWithoutCurrencySymbol;
	}

	/**
	 * Gets the superscript currency formatter.
	 *
	 * @return The superscript currency formatter
	 */
	public static synchronized DecimalFormat getSuperscriptCurrencyFormatter() {
		if (sNumberFormatterWithSuperscriptCurrencySymbol == null) {
			synchronized (SFAmount.class) {
				if (sNumberFormatterWithSuperscriptCurrencySymbol == null) {
					sNumberFormatterWithSuperscriptCurrencySymbol =
							(DecimalFormat) NumberFormat.getCurrencyInstance(Locale.US);
					sNumberFormatterWithSuperscriptCurrencySymbol.setParseBigDecimal(true);
					sNumberFormatterWithSuperscriptCurrencySymbol.setGroupingUsed(true);
					sNumberFormatterWithSuperscriptCurrencySymbol.setMinimumFractionDigits(DECIMALS);
					sNumberFormatterWithSuperscriptCurrencySymbol.setMaximumFractionDigits(DECIMALS);
					sNumberFormatterWithSuperscriptCurrencySymbol.setMinimumIntegerDigits(1);
					sNumberFormatterWithSuperscriptCurrencySymbol.setRoundingMode(ROUNDING_MODE);
					// These prefixes replace the plain dollar sign so that the output is HTML for
					// formatWithSuperscriptCurrencySymbol.
					sNumberFormatterWithSuperscriptCurrencySymbol.setPositivePrefix(CURRENCY_SUPERSCRIPT_POSITIVE);
					sNumberFormatterWithSuperscriptCurrencySymbol.setPositiveSuffix("");
					sNumberFormatterWithSuperscriptCurrencySymbol.setNegativePrefix(CURRENCY_SUPERSCRIPT_NEGATIVE);
					sNumberFormatterWithSuperscriptCurrencySymbol.setNegativeSuffix("");
				}
			}
		}
		return sNumberFormatterWithSuperscriptCurrencySymbol;
	}

	public boolean isZero() {
		return 0 == this.getRaw();
	}

	public boolean isNegative() {
		return 0 > this.getRaw();
	}

	public SFAmount abs() {
		// getLong returns the raw value, so this method and add, max, min, negate and subtract all
		// work in raw units and keep all four decimals.
		return valueOf(Math.abs(this.getLong()));
	}

	public SFAmount add(SFAmount amount) {
		// The argument must be non-null, because its getLong is called directly.
		return valueOf(this.getLong() + amount.getLong());
	}

	public SFAmount max(SFAmount amount) {
		return valueOf(Math.max(this.getLong(), amount.getLong()));
	}

	public SFAmount min(SFAmount amount) {
		return valueOf(Math.min(this.getLong(), amount.getLong()));
	}

	public SFAmount negate() {
		return valueOf(-(this.getLong()));
	}

	public SFAmount subtract(SFAmount amount) {
		return valueOf(this.getLong() - amount.getLong());
	}

	public long getLong() {
		// Returns the raw value, not dollars, read through the cached BigDecimal.
		return getBigDecimal().longValue();
	}

	public long getRaw() {
		return mRawAmount;
	}

	/**
	 * Gets the raw amount.
	 *
	 * @return The raw amount
	 */
	public BigDecimal getBigDecimal() {
		if (mAmount == null) {
			synchronized (this) {
				if (mAmount == null) {
					// Built exactly from the long, so its scale is 0.
					mAmount = new BigDecimal(getRaw());
				}
			}
		}

		return mAmount;
	}

	/**
	 * Gets the amount in dollars, rounded to two decimals.
	 *
	 * @return The amount in dollars
	 */
	public BigDecimal getDollars() {
		if (mDollars == null) {
			synchronized (this) {
				if (mDollars == null) {
					// For example, raw 12345678 is 1234.5678 and becomes 1234.57. The fixed scale
					// of 2 lets equals and hashCode compare these values with BigDecimal.equals.
					mDollars = getBigDecimal().divide(LONG_TO_DOLLARS_DIVISOR, DECIMALS,
							ROUNDING_MODE);
				}
			}
		}

		return mDollars;
	}

	public BigDecimal getCents() {
		if (mCents == null) {
			synchronized (this) {
				if (mCents == null) {
					// Rounds to whole cents half-even: raw 12345 is 123.45 and becomes 123, and
					// raw 250 is 2.5 and becomes 2.
					mCents = getBigDecimal().divide(LONG_TO_CENTS_DIVISOR, 0, ROUNDING_MODE);
				}
			}
		}

		return mCents;
	}

	/**
	 * Gets this amount as a string with two decimals of precision and sensible rounding.
	 */
	public String format() {
		return format(false);
	}

	public String format(boolean currencySymbol) {
		return (currencySymbol ? format(getCurrencyFormatter()) : format(getNumberFormatter()));
	}

	public Spanned formatWithSuperscriptCurrencySymbol() {
		// Formats with the HTML prefixes, then turns the markup into a styled Spanned.
		return Html.fromHtml(format(getSuperscriptCurrencyFormatter()));
	}

	public String format(NumberFormat formatter) {
		// Every format path rounds through getDollars, so digits below a cent never appear in the
		// output.
		return formatter.format(getDollars());
	}

	public String formatAsCredit(boolean currencySymbol) {
		// Non-negative amounts, zero included, get an explicit plus, so raw 25000 becomes +2.50.
		// Negative amounts already carry their minus sign.
		return ((getRaw() < 0) ? format(currencySymbol) : "+" + format(currencySymbol));
	}

	public String formatAsCredit() {
		return formatAsCredit(false);
	}

	public String getContentDescription() {
		// Only a raw 0 takes this branch. Raw 40 rounds to 0.00 and is read out as $0.00.
		if (isZero()) {
			return TTS_ZERO_DOLLARS;
		}

		if (getLong() < 0) {
			// Drop the leading minus sign of the formatted amount.
			return TTS_NEGATIVE_PREFIX + format(false).substring(1);
		}

		// Positive amounts are read through the currency formatter, for example $1,234.57.
		return format(true);
	}

	@Override
	public String toString() {
		return format();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof SFAmount)) {
			return false;
		}

		SFAmount rhs = (SFAmount) o;
		// Compares dollars rounded to two places. Raw 12344 and raw 12346 both round to 1.23 and
		// are therefore equal here, although compareTo orders them apart.
		return new EqualsBuilder().append(this.getDollars(), rhs.getDollars()).isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the same rounded value that equals compares, so equal amounts share a hash code.
		return new HashCodeBuilder(13, 31).append(this.getDollars()).toHashCode();
	}

	@Override
	public int compareTo(final SFAmount another) {
		// Orders by the full raw value, with all four decimals.
		return this.getBigDecimal().compareTo(another.getBigDecimal());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the raw long. The cached BigDecimals are rebuilt on demand after the amount
		// is read back.
		dest.writeLong(getRaw());
	}

	public static final Creator<SFAmount> CREATOR = new Creator<SFAmount>() {
		@Override
		public SFAmount createFromParcel(Parcel source) {
			// Goes through valueOf, so a parceled zero comes back as the shared ZERO.
			return SFAmount.valueOf(source.readLong());
		}

		@Override
		public SFAmount[] newArray(int size) {
			return new SFAmount[size];
		}
	};
}
