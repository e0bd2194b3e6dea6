/*
 * Records the changes made to one entity and, recursively, to its child entities as a tree. The
 * map entries hold the key, caption and flag under short keys, each changed field as a
 * FieldModifyInfo under its field name, and each child collection as a LinkedList of further
 * instances under that collection's name; the parent link and field name sit outside the entries
 * and are marked @JsonIgnore. Callers build the tree with addField and addChild, which set those
 * back-references, then read it through toString, getModifyFields or isEmpty.
 */
package kd.bos.mc.mode;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;

/*
 * 单实体修改及子实体/实体分录内容变更信息
 */
public class EntityModifyInfo extends LinkedHashMap<String, Object> implements Serializable {

	private static final long serialVersionUID = 1L;

	// 字段常量定义
	public static final String key_keyID = "k";
	
	/**
	 * Together with key_keyID and key_flag, these keys share the map with field names, so a field
	 * named "k", "c" or "f" would replace the metadata entry.
	 */
	public static final String key_caption = "c";
	
	/**
	 * toString maps "+" to the create label, "-" to the delete label, and anything else, including
	 * null, to the modify label.
	 */
	public static final String key_flag = "f";
	
	/**
	 * Back-reference to the owning entity, null at the root; getLevel and getPropertyPath walk it
	 * upwards.
	 */
	@JsonIgnore
	private EntityModifyInfo parent;

	@JsonIgnore
	private String fieldName;
	
	
	public EntityModifyInfo() { }
	
	public EntityModifyInfo(String keyID, String caption) {
		this.put(key_keyID, keyID);
		this.put(key_caption, caption);
	}

	public String getKeyID() {
		return (String) this.get(key_keyID);
	}

	public void setKeyID(String keyID) {
		this.put(key_keyID, keyID);
	}

	public String getCaption() {
		return (String) this.get(key_caption);
	}

	public void setCaption(String caption) {
		this.put(key_caption, caption);
	}

	public String getFlag() {
		return (String) this.get(key_flag);
	}

	public void setFlag(String flag) {
		this.put(key_flag, flag);
	}
	
	@JsonIgnore
	public List<FieldModifyInfo> getFields() {
		return this.entrySet().stream().filter(e -> e.getValue() instanceof FieldModifyInfo).map(m -> (FieldModifyInfo) m.getValue()).collect(Collectors.toList());
	}
	
	/**
	 * Drops a change whose values are both null or equal: old "A" and new "A" records nothing,
	 * while old null and new "B" is kept. A kept change replaces any earlier one under the same
	 * name.
	 */
	public void addField(String fieldName, FieldModifyInfo info) {
		Object oldValue = info.getOldValue();
		Object newValue = info.getNewValue();
		if (oldValue == null && newValue == null) return;
		if (oldValue != null && newValue != null && oldValue.equals(newValue)) return;
		
		info.setEntity(this);
		info.setFieldName(fieldName);
		this.put(fieldName, info);
	}
	
	/**
	 * Creates the list on first use and appends, so adding the same child twice stores it twice; a
	 * non-LinkedList value under fieldName makes the cast throw ClassCastException.
	 */
	public void addChild(String fieldName, EntityModifyInfo child) {
		LinkedList<EntityModifyInfo> entityModifyInfos = (LinkedList<EntityModifyInfo>) this.get(fieldName);
		if (entityModifyInfos == null) {
			entityModifyInfos = new LinkedList<EntityModifyInfo>();
			this.put(fieldName, entityModifyInfos);
		}
		entityModifyInfos.add(child);
		child.setFieldName(fieldName);
		child.setParent(this);
	}
	
	@JsonIgnore
	public EntityModifyInfo getParent() { return parent; }

	@JsonIgnore
	public void setParent(EntityModifyInfo parent) { this.parent = parent; }

	@JsonIgnore
	public String getFieldName() { return fieldName; }

	@JsonIgnore
	public void setFieldName(String fieldName) { this.fieldName = fieldName; }
	
	/**
	 * Linear search returning the first child in that list whose key equals keyID; keyID must not
	 * be null, and a missing list or no match gives null.
	 */
	public EntityModifyInfo findEntityModifyInfo(String fieldName, String keyID) {
		LinkedList<EntityModifyInfo> entityModifyInfos = (LinkedList<EntityModifyInfo>) this.get(fieldName);
		if (entityModifyInfos == null) return null;
		for(EntityModifyInfo entityModifyInfo : entityModifyInfos) {
			if (keyID.equals(entityModifyInfo.getKeyID())) return entityModifyInfo;
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Depth sets indentation: a child two levels down gets its header after two tabs and its
		// fields after three.
		int level = getLevel();
		String tuckunder = getTuckunder();
		if (level != 0) {
			sb.append(tuckunder).append(getCaption()).append('[').append(getDirtyFlagDispName()).append(']').append('\n');
		}
		
		// A deleted entity lists no fields: the root prints only the delete label, and a child
		// prints only its header line.
		if ("-".equals(getFlag())) {
			if(level == 0) {
				sb.append("删除");
			}
			return sb.toString();
		}

		List<FieldModifyInfo> fields = this.entrySet().stream().filter(e -> e.getValue() instanceof FieldModifyInfo).map(m -> (FieldModifyInfo) m.getValue()).collect(Collectors.toList());
		boolean bExistFields = false;
		int size = fields.size();
		if (size > 0) {
			for (int i = 0; i < size; ++i) {
				sb.append(tuckunder);
				if (level > 0) sb.append('\t');
				String s = fields.get(i).toString();
				if (s.endsWith("\n") == false && i < (size - 1)) s += "\n";
				sb.append(s);
				bExistFields = true;
			}
		}
		
		boolean bExistEntry = false;
		List<LinkedList<EntityModifyInfo>> entries = this.entrySet().stream().filter(e -> e.getValue() instanceof LinkedList).map(m -> (LinkedList<EntityModifyInfo>) m.getValue()).collect(Collectors.toList());
		if (entries.size() > 0) sb.append('\n');
		for (LinkedList<EntityModifyInfo> entry : entries) {
			size = entry.size();
			for (int i = 0; i < size; ++i) {
				String s = entry.get(i).toString();
				if (s == null) continue;
				if (s.endsWith("\n") == false && i < (size - 1)) s += "\n";
				sb.append(s);
				bExistEntry = true;
			}
		}
		// An entity with neither fields nor child lists renders as "", dropping even its header,
		// so unchanged children vanish from the parent's text.
		if (bExistEntry == false && bExistFields == false) return ""; 
		return sb.toString();
	}
	
	private int getLevel() {
		int level = 0;
		EntityModifyInfo parent = getParent();
		while(parent != null) {
			++level;
			parent = parent.getParent();
		}
		return level;
	}
	
	private String getTuckunder() {
		int level = getLevel();
		if (level == 0) return "";
		return StringUtils.repeat('\t', level);
	}
	
	private String getDirtyFlagDispName() {
		String flag = getFlag();
		if ("+".equals(flag)) {
			return "新建";
		} else if ("-".equals(flag)) {
			return "删除";
		}
		return "修改";
	}
	
	/**
	 * Joins field names from below the root: a grandchild reached through "entries" then "sub"
	 * gets "entries.sub", and the root gets "". Key ids are not in the path, so sibling rows share
	 * it.
	 */
	public String getPropertyPath() {
		EntityModifyInfo parent = this.getParent();
		if (parent == null) return "";
		String parentPath = parent.getPropertyPath();
		if (StringUtils.isBlank(parentPath) == false) {
			return parentPath + "." + this.getFieldName();
		}
		return this.getFieldName();		
	}
	
	/**
	 * Own fields come first, then those of each child in insertion order, with duplicates removed:
	 * two rows that both change qty under "entries" give one "entries.qty".
	 */
	public List<String> getModifyFields() {
		List<String> result = new LinkedList<String>();
		String entityPath = getPropertyPath();
		
		List<FieldModifyInfo> fields = this.entrySet().stream().filter(e -> e.getValue() instanceof FieldModifyInfo).map(m -> (FieldModifyInfo) m.getValue()).collect(Collectors.toList());
		if (fields != null) {
			for (FieldModifyInfo field : fields) {
				String item = "";
				if (StringUtils.isBlank(entityPath)) {
					item = field.getFieldName();
				} else {
					item = entityPath + "." + field.getFieldName();
				}
				if (result.contains(item) == false) result.add(item);
			}
		}
		
		List<LinkedList<EntityModifyInfo>> entries = this.entrySet().stream().filter(e -> e.getValue() instanceof LinkedList).map(m -> (LinkedList<EntityModifyInfo>) m.getValue()).collect(Collectors.toList());
		if (entries != null) {
			for (LinkedList<EntityModifyInfo> entry : entries) {
				for(EntityModifyInfo info : entry) {
					List<String> modifyFields = info.getModifyFields();
					if (modifyFields == null || modifyFields.size() <= 0) continue;
					for(String modifyField : modifyFields) {
						if (result.contains(modifyField) == false) result.add(modifyField);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Ignores the key, caption and flag entries, so an instance holding only those reports
	 * isEmpty() true while size() is nonzero.
	 */
	@Override
	public boolean isEmpty() {
		boolean bExistFields = this.entrySet().stream().anyMatch(e -> e.getValue() instanceof FieldModifyInfo);
		if (bExistFields) return false;
		boolean bExistEntries = this.entrySet().stream().anyMatch(e -> e.getValue() instanceof LinkedList);
		if (bExistEntries) return false;
		return true;
	}
	
	
}
