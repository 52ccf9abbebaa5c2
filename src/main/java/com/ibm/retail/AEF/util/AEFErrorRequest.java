/*
 * Describes a prompt or error request: its type, prompt text, title, authority level and cancel
 * flag, a free-form additional-data map and an ordered list of input fields. Each instance takes a
 * unique integer ID from a shared static counter when it is constructed. Callers fill in a request
 * through its setters and add DataField entries. Each entry describes one value to collect: its
 * type, length limits, default and optional fixed selections. Both classes implement Serializable.
 */
package com.ibm.retail.AEF.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AEFErrorRequest
  implements Serializable
{
  /**
   * Each of these string constants holds its own name as its value.
   */
  public static final String USER_DATA_PROMPT = "USER_DATA_PROMPT";
  public static final String MANAGER_OVERRIDE = "MANAGER_OVERRIDE";
  public static final String OPERATOR_OVERRIDE = "OPERATOR_OVERRIDE";
  public static final String TRANSACTION_DISCOUNT_PROMPT = "TRANSACTION_DISCOUNT_PROMPT";
  public static final String BYPASS_E_SIGNATURE_PROMPT = "BYPASS_E_SIGNATURE_PROMPT";
  public static final String CONFIRM_PRICE_PROMPT = "CONFIRM_PRICE_PROMPT";
  public static final String CONFIRM_ENTRY_PROMPT = "CONFIRM_ENTRY_PROMPT";
  public static final String FINAL_PRICE_PROMPT = "FINAL_PRICE_PROMPT";
  public static final String AGE_VERIFICATION = "AGE_VERIFICATION";
  public static final String DATE_OF_BIRTH_PROMPT = "DATE_OF_BIRTH_PROMPT";
  public static final String PRICE_REASON_CODE_PROMPT = "PRICE_REASON_CODE_PROMPT";
  public static final String VOID_REASON_CODE_PROMPT = "VOID_REASON_CODE_PROMPT";
  public static final String CUSTOMER_ZIPCODE_PROMPT = "CUSTOMER_ZIPCODE_PROMPT";
  public static final String PRICE_REQUIRED_PROMPT = "PRICE_REQUIRED_PROMPT";
  public static final String WEIGHT_REQUIRED_PROMPT = "WEIGHT_REQUIRED_PROMPT";
  public static final String QUANTITY_REQUIRED_PROMPT = "QUANTITY_REQUIRED_PROMPT";
  public static final String UNIT_PRICE_PER_KG_REQUIRED_PROMPT = "UNIT_PRICE_PER_KG_REQUIRED_PROMPT";
  public static final String UNIT_PRICE_PER_LB_REQUIRED_PROMPT = "UNIT_PRICE_PER_LB_REQUIRED_PROMPT";
  public static final String QUALIFYING_ITEMS_PRICE_REQUIRED_PROMPT = "QUALIFYING_ITEMS_PRICE_REQUIRED_PROMPT";
  public static final String DISCOUNTED_ITEMS_PRICE_REQUIRED_PROMPT = "DISCOUNTED_ITEMS_PRICE_REQUIRED_PROMPT";
  public static final String FREE_ITEMS_TOTAL_PRICE_REQUIRED_PROMPT = "FREE_ITEMS_TOTAL_PRICE_REQUIRED_PROMPT";
  public static final String FREE_ITEM_PRICE_REQUIRED_PROMPT = "FREE_ITEM_PRICE_REQUIRED_PROMPT";
  public static final String INFORMATIONAL_PROMPT = "INFORMATIONAL_PROMPT";
  public static final String AUTHORIZATION_CODE_PROMPT = "AUTHORIZATION_CODE_PROMPT";
  public static final String CARD_VALIDATION_NUMBER_PROMPT = "CARD_VALIDATION_NUMBER_PROMPT";
  public static final String ACCOUNT_NUMBER_PROMPT = "ACCOUNT_NUMBER_PROMPT";
  public static final String VOUCHER_NUMBER_PROMPT = "VOUCHER_NUMBER_PROMPT";
  public static final String EXPIRATION_DATE_PROMPT = "EXPIRATION_DATE_PROMPT";
  public static final String SUSPENDED_TRANSACTIONS_PROMPT = "SUSPENDED_TRANSACTIONS_PROMPT";
  public static final String ACCEPT = "ACCEPT";
  public static final String CANCEL = "CANCEL";
  public static final String CONTINUE = "CONTINUE";
  public static final String OPERATOR = "OPERATOR";
  public static final String MANAGER = "MANAGER";
  public static final String CUSTOMER = "CUSTOMER";
  public static final String SCALE_WEIGHT = "SCALE_WEIGHT";
  public static final String KEYED_WEIGHT = "KEYED_WEIGHT";
  /**
   * A one-element array that serves both as the ID counter and as the lock guarding it. Because it
   * is static, every instance in the class loader shares it, and it starts at 0.
   */
  protected static final int[] idCounter = new int[1];
  protected final int id;
  protected String prompt;
  protected String promptKey;
  protected String requestType;
  protected boolean cancellable;
  protected String authorityLevel;
  protected String title;
  /**
   * Stays null until the first addAdditionalData call, so getAdditionalData returns null for a
   * request with no extra data.
   */
  protected HashMap theAdditionalData = null;
  protected List fields = new ArrayList();

  /**
   * Reads the counter and advances it inside the lock, so concurrent constructions get distinct
   * IDs: the first request gets 0, the next 1. Past Integer.MAX_VALUE the int wraps to negative
   * values. Deserialization does not run this constructor, so a restored request keeps its stored
   * ID and uses no new one.
   */
  public AEFErrorRequest()
  {
    synchronized (idCounter) {
      this.id = (idCounter[0]++);
    }
  }

  public final int getID()
  {
    return this.id;
  }

  public String getPrompt()
  {
    return this.prompt;
  }

  public void setPrompt(String aPrompt)
  {
    this.prompt = aPrompt;
  }

  public String getPromptKey()
  {
    return this.promptKey;
  }

  public void setPromptKey(String aPromptKey)
  {
    this.promptKey = aPromptKey;
  }

  public String getRequestType()
  {
    return this.requestType;
  }

  public void setRequestType(String aRequestType)
  {
    this.requestType = aRequestType;
  }

  public boolean isCancellable()
  {
    return this.cancellable;
  }

  public void setCancellable(boolean newCancellable)
  {
    this.cancellable = newCancellable;
  }

  public String getAuthorityLevel()
  {
    return this.authorityLevel;
  }

  public void setAuthorityLevel(String aAuthorityLevel)
  {
    this.authorityLevel = aAuthorityLevel;
  }

  public String getTitle()
  {
    return this.title;
  }

  public void setTitle(String newTitle)
  {
    this.title = newTitle;
  }

  /**
   * Returns the live map, not a copy, so changes made by the caller alter this request.
   */
  public HashMap getAdditionalData()
  {
    return this.theAdditionalData;
  }

  /**
   * Creates the map on first use; adding a key that is already present replaces its earlier value.
   */
  public void addAdditionalData(Object aKey, Object aData)
  {
    if (null == this.theAdditionalData)
      this.theAdditionalData = new HashMap();
    this.theAdditionalData.put(aKey, aData);
  }

  public void addDataField(DataField aField)
  {
    this.fields.add(aField);
  }

  /**
   * Builds a new array on each call, in the order the fields were added; it is empty, not null,
   * when no field was added.
   */
  public DataField[] getDataFields() {
    return (DataField[])this.fields.toArray(new DataField[this.fields.size()]);
  }

  static String copyright() {
    return "\n\nCOPYRIGHT (C) 1996, 2012 Example Retail Systems, Inc.\n\n";
  }

  /**
   * Describes one input value the request collects. By default a field is required and not secure,
   * with minimum length 0, maximum length -1 and default choice 0. Its type string equals the
   * ALPHANUMERIC constant's value.
   */
  public static class DataField
    implements Serializable
  {
    public static final String ALPHA = "ALPHA";
    public static final String ALPHANUMERIC = "APLHANUMERIC";
    public static final String NUMERIC = "NUMERIC";
    public static final String YESNO = "YESNO";
    public static final String CURRENCY = "CURRENCY";
    public static final String CHOICE = "CHOICE";
    public static final String DATE = "DATE";
    public static final String PHONE_NUM = "PHONE_NUM";
    protected boolean dataRequired = true;
    protected boolean secure;
    protected int minLength = 0;

    protected int maxLength = -1;

    protected String type = "APLHANUMERIC";

    protected String labelKey;

    protected String label;

    protected String defaultValue;

    protected String[] possibleUserSelections;

    protected String[] userSelectionKeys;

    protected int defaultChoice = 0;

    public void setOptional()
    {
      this.dataRequired = false;
    }

    public void setRequired()
    {
      this.dataRequired = true;
    }

    /**
     * Always the inverse of isRequired, since both read the single dataRequired flag.
     */
    public boolean isOptional()
    {
      return !this.dataRequired;
    }

    public boolean isRequired()
    {
      return this.dataRequired;
    }

    public boolean getSecure()
    {
      return this.secure;
    }

    public void setSecure(boolean secureField)
    {
      this.secure = secureField;
    }

    public void setLabel(String aLabel)
    {
      this.label = aLabel;
    }

    public String getLabel()
    {
      return this.label;
    }

    public void setLabelKey(String aKey)
    {
      this.labelKey = aKey;
    }

    public String getLabelKey()
    {
      return this.labelKey;
    }

    /**
     * Nothing here compares the minimum with the maximum or rejects negative values; the stored
     * numbers are returned as given.
     */
    public void setMinLength(int newMinLength)
    {
      this.minLength = newMinLength;
    }

    public int getMinLength()
    {
      return this.minLength;
    }

    public void setMaxLength(int newMaxLength)
    {
      this.maxLength = newMaxLength;
    }

    public int getMaxLength()
    {
      return this.maxLength;
    }

    public void setType(String newType)
    {
      this.type = newType;
    }

    public String getType()
    {
      return this.type;
    }

    public void setDefaultValue(String newDefaultValue)
    {
      this.defaultValue = newDefaultValue;
    }

    public String getDefaultValue()
    {
      return this.defaultValue;
    }

    /**
     * Stores the caller's array reference without copying it, so later changes to that array show
     * through the getter.
     */
    public void setPossibleUserSelections(String[] aPossibleUserSelections)
    {
      this.possibleUserSelections = aPossibleUserSelections;
    }

    public String[] getPossibleUserSelections()
    {
      return this.possibleUserSelections;
    }

    public void setUserSelectionKeys(String[] aPossibleUserSelectionKeys)
    {
      this.userSelectionKeys = aPossibleUserSelectionKeys;
    }

    public String[] getUserSelectionKeys()
    {
      return this.userSelectionKeys;
    }

    /**
     * True for any non-null array, including an empty one; the keys array is not consulted.
     */
    public boolean hasUserSelections()
    {
      return this.possibleUserSelections != null;
    }

    /**
     * The index is stored as given and is not checked against the selections array.
     */
    public void setDefaultSelection(int aChoice)
    {
      this.defaultChoice = aChoice;
    }

    public int getDefaultSelection()
    {
      return this.defaultChoice;
    }
  }
}
